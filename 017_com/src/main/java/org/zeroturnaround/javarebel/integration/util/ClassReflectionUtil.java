package org.zeroturnaround.javarebel.integration.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class provides ways to extract reflectional information about classes loaded by
 * different class loaders.
 */
public abstract class ClassReflectionUtil {

  /**
   * A null class gives an empty set, because null entries are skipped below.
   */
  public static Set getClassHierarchy(final Class klass) {
    return getClassHierarchies(Collections.singleton(klass));
  }

  /**
   * Returns set of Class objects, representing klasses and all their superclasses and implemented
   * interfaces.
   * 
   * @param klasses
   *            array of input klasses.
   * @return include all superclasses and implemented interfaces.
   */
  public static Set getClassHierarchies(final Class[] klasses) {
    return getClassHierarchies(Arrays.asList(klasses));
  }

  /**
   * Returns set of Class objects, representing klasses and all their superclasses and implemented
   * interfaces.
   * 
   * @param klasses
   *            input klasses.
   * @return include all superclasses and implemented interfaces.
   */
  public static Set getClassHierarchies(final Collection klasses) {
    // Worklist traversal. A class may be queued twice before it is visited, but the set keeps one
    // copy. The result has no defined order.
    final List pending = new LinkedList(klasses);
    final Set result = new HashSet();

    while (!pending.isEmpty()) {
      // remove first element
      final Class klass = (Class) pending.remove(0);
      // Null inputs are ignored instead of failing.
      if (klass == null)
        continue;
      // add it to the result set
      result.add(klass);

      // add non included superclass
      final Class superClass = klass.getSuperclass();
      if (superClass != null && !result.contains(superClass))
        pending.add(superClass);

      // add non included interfaces
      final Class[] interfaces = klass.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          Class interfaze = interfaces[i];
          if (!result.contains(interfaze)) pending.add(interfaze);
        }
      }
    }

    return result;
  }

  /**
   * Collects only the interfaces each class declares directly, not inherited ones. Null input
   * returns null, and null elements are skipped.
   */
  public static Set getInterfaces(final Collection classHiearchy) {
    if (classHiearchy == null) return null;
    final Set result = new HashSet();
    Iterator classIterator = classHiearchy.iterator();
    while (classIterator.hasNext()) {
      Class klass = (Class) classIterator.next();
      if (klass != null) result.addAll(Arrays.asList(klass.getInterfaces()));
    }
    return result;
  }
}
