package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.ui.treeStructure.treetable.TreeTable;

/**
 * The tree table of external servers, with their domains under them.
 */
public class ExternalServersTree extends TreeTable {

  public ExternalServersTree(ExternalServersTreeModel model) {
    super(model);
    getTree().setRootVisible(false);
    expandTree();
  }

  /**
   * Shows every server's domains.
   */
  public void expandTree() {
    for (int row = 0; row < getTree().getRowCount(); row++) {
      getTree().expandRow(row);
    }
  }
}
