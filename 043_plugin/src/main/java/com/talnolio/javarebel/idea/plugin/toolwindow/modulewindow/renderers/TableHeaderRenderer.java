/*
 * Renders a table header cell by returning a single prepared component, either one supplied by the
 * caller or a panel holding a centred icon. It ignores the cell value and selection state. Caption
 * background and border are applied once at construction, and each render only resizes that
 * component to the column's header rectangle.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers;

import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class TableHeaderRenderer extends DefaultTableCellRenderer {

  private static final long serialVersionUID = 5299879423967637253L;

  private final JComponent customCompo;

  private final String tooltip;

  /**
   * Draws only the bottom and right edges, so neighbouring header cells share one grid-coloured
   * separator; the static instance is shared by all renderers.
   */
  private static final Border CAPTION_BORDER = BorderFactory.createMatteBorder(0, 0, 1, 1, UIUtil.getTableGridColor());

  public TableHeaderRenderer(JComponent compo) {
    customCompo = compo;
    customCompo.setBackground(getColorCaptionBackground());
    customCompo.setBorder(CAPTION_BORDER);
    // The tooltip is read once here, so later changes to the component's tooltip are not
    // reflected.
    tooltip = customCompo.getToolTipText();
  }

  @Override
  public Dimension getPreferredSize() {
    return customCompo == null ? getPreferredSize() : customCompo.getPreferredSize();
  }

  public TableHeaderRenderer(Icon icon, String tooltip) {
    JPanel panel = new JPanel(new BorderLayout(2, 2));
    JLabel someLabel = new JLabel(icon);
    someLabel.setOpaque(false);
    someLabel.setHorizontalAlignment(SwingConstants.CENTER);
    panel.add(someLabel, BorderLayout.CENTER);
    panel.setBackground(getColorCaptionBackground());
    this.customCompo = panel;
    customCompo.setBorder(CAPTION_BORDER);
    this.tooltip = tooltip;
  }

  @Override
  public String getToolTipText() {
    return tooltip;
  }

  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
    // Sizing to this column's header rectangle, then laying out, lets the icon centre across the
    // full cell width.
    Rectangle rect = table.getTableHeader().getHeaderRect(column);
    customCompo.setSize(rect.width, rect.height);
    customCompo.doLayout();
    return customCompo;
  }

  static Color getColorBackground(boolean selected) {
    return selected ? UIUtil.getTableSelectionBackground() : UIUtil.getTableBackground();
  }

  static Color getColorForeground(boolean selected) {
    return selected ? UIUtil.getTableSelectionForeground() : UIUtil.getTableForeground();
  }

  /**
   * Selects the dark caption colour when the Darcula check is true, otherwise the light one; a new
   * Color is built per call.
   */
  static Color getColorCaptionBackground() {
    return UiUtil.isUnderDarcula()
      ? new Color(0x414145)
      : new Color(0xF2F2F2);
  }

}
