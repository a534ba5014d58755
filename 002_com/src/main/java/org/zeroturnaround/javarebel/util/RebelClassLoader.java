package org.zeroturnaround.javarebel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An interface for classloaders that should load some resources using main application classloader.
 */
public interface RebelClassLoader {

  /**
   * Returns false so subclasses needn't implement this method
   *
   * @param localPackages - packages, which should be in classloader's local packages
   * @return true if packages were added
   */
  default boolean addIntoLocalPackages(String[] localPackages) {
    return false;
  }

  /**
   * Helper method for merging parent and child class loader local package
   * names.  Order of local packages in merged list is parent, then child.
   *
   * @param parent - parent package list
   * @param child - child package list
   *
   * @return merged list
   */
  default String[] appendPackages(String[] parent, String[] child) {
    // Null means nothing to merge: returned when either list is null or empty, or when the child
    // adds no new names.
    if (parent == null || parent.length == 0 || child == null || child.length == 0)
      return null;

    // Example: parent {a, b} and child {b, c} give {a, b, c}; child {b} alone gives null.
    List<String> localPackages = new ArrayList<>(parent.length + child.length);
    for (String s : parent)
      localPackages.add(s);
    for (String s : child)
      if (!localPackages.contains(s))
        localPackages.add(s);

    if (parent.length == localPackages.size())
      return null;

    return localPackages.toArray(new String[localPackages.size()]);
  }

}
