// Compile-only stand-in for the IntelliJ platform interface com.intellij.ui.treeStructure.treetable.TreeTableModel (not in openapi 7.0.3); the IDE provides the real one.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/** A tree model whose nodes also have column values. */
public interface TreeTableModel extends TreeModel {

  int getColumnCount();

  String getColumnName(int column);

  Class getColumnClass(int column);

  Object getValueAt(Object node, int column);

  boolean isCellEditable(Object node, int column);

  void setValueAt(Object aValue, Object node, int column);

  void setTree(JTree tree);
}
