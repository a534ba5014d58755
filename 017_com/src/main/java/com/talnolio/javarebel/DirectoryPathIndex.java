/*
 * Indexes paths by their direct parent, so listing a directory's children takes one map lookup.
 * Each added path goes into the full set and into the child set of the parent found at its last
 * slash. Intermediate parents are not added on their own. The empty root path is always in the
 * full set.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A variation of a trie algorithm. One hash table is used to collect all paths.
 * Another is used to store children of each parent.
 */
public class DirectoryPathIndex implements PathIndex {

  private final Set allPaths = new LinkedHashSet();

  private final Map childrenByParent = new HashMap();

  public DirectoryPathIndex() {
    this(null);
  }

  public DirectoryPathIndex(Set paths) {
    if (paths != null) {
      Iterator iter = paths.iterator();
      while (iter.hasNext()) {
        String path = (String) iter.next();
        addPath(path);
      }
    }
    allPaths.add("");
  }

  public Set getAllPaths() {
    return Collections.unmodifiableSet(allPaths);
  }

  public Set findPaths(String path) {
    if (path != null && !"".equals(path)) {
      int pathLength = path.length();
      // A trailing slash is dropped, so a/b/ looks up the same key that addPath stored for the
      // children of a/b.
      boolean endsWithSlash = path.charAt(pathLength - 1) == '/';
      if (endsWithSlash)
        path = path.substring(0, pathLength - 1);
    }
    Set directChildren = (Set) childrenByParent.get(path);
    if (directChildren == null)
      return Collections.EMPTY_SET;
    return Collections.unmodifiableSet(directChildren);
  }

  public void addPath(String path) {
    if ("".equals(path))
      return;
    int pathLength = path.length();
    boolean endsWithSlash = path.charAt(pathLength - 1) == '/';
    // For a directory path the trailing slash is skipped. In a/b/ the search starts at the b and
    // finds the slash at 1, giving parent a; a/ finds no slash and goes under the root.
    int startIndex = (endsWithSlash) ? (pathLength - 2) : pathLength;
    int i = path.lastIndexOf("/", startIndex);
    if (i == -1) {
      addEntry("", path);
    } else {
      String parent = path.substring(0, i);
      addEntry(parent, path);
    }
  }

  private void addEntry(String parent, String path) {
    allPaths.add(path);
    Set directChildren = (Set) childrenByParent.get(parent);
    if (directChildren == null) {
      directChildren = new LinkedHashSet();
      childrenByParent.put(parent, directChildren);
    }
    directChildren.add(path);
  }
}
