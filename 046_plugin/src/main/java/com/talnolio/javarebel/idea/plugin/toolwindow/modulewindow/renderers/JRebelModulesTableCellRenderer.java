package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers;

import com.talnolio.javarebel.idea.plugin.toolwindow.ModuleEntry;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Renders the module cells of the JRebel modules table, whose values are module entries: the module
 * name with its edit button.
 */
public class JRebelModulesTableCellRenderer extends ModuleRenderer {

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    Object module = value instanceof ModuleEntry && value != ModuleEntry.GROUP_OPS ? ((ModuleEntry) value).getModule() : null;
    return super.getTableCellRendererComponent(table, module, isSelected, hasFocus, row, column);
  }
}
