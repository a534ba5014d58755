package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One segment of the paths in a PathTree; its children are the next segments, kept in the order
 * they were added.
 */
class PathTreeNode {

  private final String name;
  private final Map children = new LinkedHashMap();

  PathTreeNode(String name) {
    this.name = name;
  }

  /**
   * Adds the segments of a '/' separated path below this node.
   */
  void add(String path) {
    PathTreeNode node = this;
    String[] segments = path.split("/");
    for (int i = 0; i < segments.length; i++) {
      if (segments[i].length() == 0) {
        continue;
      }
      PathTreeNode child = (PathTreeNode) node.children.get(segments[i]);
      if (child == null) {
        child = new PathTreeNode(segments[i]);
        node.children.put(segments[i], child);
      }
      node = child;
    }
  }

  /**
   * Adds the paths below node to out, each parent before its children. With dirsOnly only the
   * nodes that hold further segments are listed: the directories that the paths lie in, which
   * FileChangeSet creates one by one with mkdir.
   */
  static void collect(PathTreeNode node, String prefix, boolean dirsOnly, List out) {
    for (Iterator it = node.children.values().iterator(); it.hasNext();) {
      PathTreeNode child = (PathTreeNode) it.next();
      String path = prefix + child.name;
      if (!dirsOnly || !child.children.isEmpty()) {
        out.add(path);
      }
      collect(child, path + "/", dirsOnly, out);
    }
  }
}
