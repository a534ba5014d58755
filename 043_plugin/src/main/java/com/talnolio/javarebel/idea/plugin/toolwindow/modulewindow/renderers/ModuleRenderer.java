/*
 * Renders the module-name cell as a panel holding the module name, with a small pencil edit label
 * at its right edge, and reuses one panel for every cell. Colours come from the
 * DefaultTableCellRenderer component for the same cell, so selection colouring follows the table.
 * isPointAtEditButton lets mouse handling check whether a point inside a cell rectangle falls on
 * the edit label.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers;

import com.intellij.openapi.module.Module;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class ModuleRenderer extends DefaultTableCellRenderer {

  private JLabel moduleLabel;

  private JLabel myBundledLabel;

  private JPanel myPanel;

  private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 0, 0, 0);

  public ModuleRenderer() {
    moduleLabel = new JLabel();
    moduleLabel.setFont(UIUtil.getLabelFont());
    moduleLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

    myBundledLabel = new JLabel();
    myBundledLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.SMALL));

    myPanel = new JPanel(new GridBagLayout());
    myPanel.setBorder(EMPTY_BORDER);

    myBundledLabel.setIcon(RebelImage.EDIT_PENCIL.getIcon());
    myBundledLabel.setHorizontalTextPosition(SwingConstants.LEFT);
    myBundledLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    myBundledLabel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    moduleLabel.setOpaque(true);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    // The very large weight gives nearly all spare width to the name label, so the edit label
    // keeps its preferred size on the right.
    gbc.weightx = 10000;
    gbc.weighty = 1;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    myPanel.add(moduleLabel, gbc);

    gbc.gridx = 1;
    gbc.weightx = 1;
    myPanel.add(myBundledLabel, gbc);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                                                 int column) {
    Module module = (Module)value;
    // super is called only to get the table's selection-aware colours; its component is discarded
    // and myPanel is returned instead.
    Component orig = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // A null module, which getObjectAt returns for an out-of-range row, is shown as ***.
    moduleLabel.setText(module == null ? "***" : module.getName());

    Color fg = orig.getForeground();
    Color bg = orig.getBackground();

    // The edit label is light gray except on a selected row, where it uses the selection
    // foreground.
    Color grayedFg = isSelected ? fg : Color.LIGHT_GRAY;

    myPanel.setBackground(bg);
    moduleLabel.setBackground(bg);
    moduleLabel.setForeground(fg);
    myBundledLabel.setForeground(grayedFg);
    myPanel.setBorder(EMPTY_BORDER);

    return myPanel;
  }

  public boolean isPointAtEditButton(Rectangle area, Point point) {
    JComponent compo = getComponent(area, point);
    return compo == myBundledLabel;
  }

  private JComponent getComponent(Rectangle rect, Point point) {
    // The panel is sized to the cell and laid out so child bounds match what was painted; the
    // point is then made panel-relative, so a cell at (100, 40) and a point at (350, 45) give
    // (250, 5).
    myPanel.setBounds(rect);
    myPanel.doLayout();
    Point movedPoint = new Point(point.x - rect.x, point.y - rect.y);
    return ((JComponent)myPanel.getComponentAt(movedPoint));
  }
}
