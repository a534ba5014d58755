package com.talnolio.javarebel.idea.plugin.facet.table;

import com.intellij.ui.table.JBTable;

import javax.swing.ListSelectionModel;

/**
 * Table of the active remote servers; nothing in it can be edited.
 */
public class InstanceServersTable extends JBTable {

  public InstanceServersTable(InstanceServersTableModel model) {
    super(model);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }
}
