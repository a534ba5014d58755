/*
 * Paints a module table cell as one panel with the module name on the left and a small edit-icon
 * label on the right, and lets the table check whether a mouse point lands on that icon. The
 * constructor builds the panel and its layout once. Each render call only updates text and colors
 * and returns the same shared panel. Hit testing lays out that same panel at the cell's bounds, so
 * it matches what was painted.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers;

import com.intellij.openapi.module.Module;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.remoting.actions.ActionListListener;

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

  private JLabel moduleLabel = new JLabel();
  private JLabel myBundledLabel = new JLabel();
  private JPanel myPanel = new JPanel(new GridBagLayout());
  private ActionListListener listener;
  private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 0, 0, 0);

  public ModuleRenderer() {
    initListener();
    moduleLabel.setFont(UIUtil.getLabelFont());
    moduleLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    myBundledLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.SMALL));
    myPanel.setBorder(EMPTY_BORDER);
    myBundledLabel.setIcon(JRebelIcons.EDIT);
    myBundledLabel.setHorizontalTextPosition(SwingConstants.LEFT);
    myBundledLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    myBundledLabel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    // Opaque so the label actually paints the per-row background set in
    // getTableCellRendererComponent.
    moduleLabel.setOpaque(true);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    // With weights of 10000 and 1, nearly all spare width goes to the name label, so the icon
    // label keeps its preferred width at the right edge.
    gbc.weightx = 10000;
    gbc.weighty = 1;

    gbc.anchor = GridBagConstraints.NORTHWEST;
    myPanel.add(moduleLabel, gbc);

    gbc.gridx = 1;
    gbc.weightx = 1;
    myPanel.add(myBundledLabel, gbc);
  }

  private void initListener() {
    listener = new ActionListListener() {
      @Override
      public void listChanged(int files) {
        // Three files gives "(3)", shown left of the icon. Zero or a negative count clears the
        // text, so only the icon remains.
        myBundledLabel.setText(files > 0 ? "(" + files + ")" : "");
      }
    };

  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    Module module = (Module)value;
    // The superclass call is used only to get the look-and-feel colors for the row's selection and
    // focus state. Its returned component is never displayed.
    Component orig = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // A null value shows "***" instead of a module name.
    moduleLabel.setText(module == null ? "***" : module.getName());
    Color fg = orig.getForeground();
    Color bg = orig.getBackground();

    // Unselected rows draw the icon label in light gray. Selected rows keep the selection
    // foreground so the label stays readable against the selection background.
    Color grayedFg =
      isSelected ?
      fg :
      Color.LIGHT_GRAY;
    myPanel.setBackground(bg);
    moduleLabel.setBackground(bg);
    moduleLabel.setForeground(fg);
    myBundledLabel.setForeground(grayedFg);
    myPanel.setBorder(EMPTY_BORDER);
    return myPanel;
  }

  /**
   * The area is the cell rectangle and the point is in the same table coordinates.
   */
  public boolean isPointAtEditButton(Rectangle area, Point point) {
    JComponent compo = getComponent(area, point);
    return compo == myBundledLabel;
  }

  private JComponent getComponent(Rectangle rect, Point point) {
    // Sizing and laying out the shared painting panel puts its children where they were drawn.
    // This also changes that panel's bounds as a side effect.
    myPanel.setBounds(rect);
    myPanel.doLayout();
    // Converts to panel-local coordinates. For example, a cell at (100,40) and a click at (350,45)
    // give (250,5). A point that misses every child returns the panel itself, which is not the
    // icon label.
    Point movedPoint = new Point(point.x - rect.x, point.y - rect.y);
    return (JComponent)myPanel.getComponentAt(movedPoint);
  }
}
