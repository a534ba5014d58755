// Compile-only stand-in for the IntelliJ platform class com.intellij.ui.treeStructure.treetable.TreeTable (not in openapi 7.0.3); the IDE provides the real one.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.JTable;
import javax.swing.JTree;

/** A table whose first column shows a tree. */
public class TreeTable extends JTable {

  private final JTree tree;

  public TreeTable(TreeTableModel model) {
    this.tree = new JTree(model);
  }

  public JTree getTree() {
    return tree;
  }
}
