/*
 * Records string paths once each, keeping a set for membership and emptiness checks and a tree
 * under root for listing.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PathTree {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");

  private final Set paths = new HashSet();
  private final PathTreeNode root = new PathTreeNode(null);

  public void addPath(String path) {
    // Duplicates are skipped, so each path enters the tree once.
    if (!paths.contains(path)) {
      paths.add(path);
      root.add(path);
      if (LogSettings.isTraceEnabled()) {
        CORE_LOG.trace("PathTree.addPath: " + path);
      }
    }
  }

  public boolean isEmpty() {
    return paths.isEmpty();
  }

  public boolean containsPath(String path) {
    return paths.contains(path);
  }

  public List getPaths() {
    return collectPaths(false);
  }
  public List getLeafPaths() {
    return collectPaths(true);
  }

  /**
   * Each call builds a new list by walking the tree from root with an empty prefix, not from the
   * set.
   */
  private List collectPaths(boolean leavesOnly) {
    List paths = new ArrayList();
    PathTreeNode.collect(root, "", leavesOnly, paths);
    if (LogSettings.isTraceEnabled()) {
      CORE_LOG.trace("PathTree.getPaths(" + leavesOnly + "): " + paths);
    }
    return paths;
  }

}
