package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Header of a column of the JRebel modules table: a given component (the message area above the
 * names), or an icon with a tooltip that the table shows for the hovered column.
 */
public class JRebelModulesTableHeaderRenderer extends JPanel implements TableCellRenderer {

  public JRebelModulesTableHeaderRenderer(JComponent content) {
    super(new BorderLayout());
    setOpaque(false);
    add(content, BorderLayout.CENTER);
  }

  public JRebelModulesTableHeaderRenderer(Icon icon, String tooltip) {
    this(new JLabel(icon, SwingConstants.CENTER));
    setToolTipText(tooltip);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    return this;
  }
}
