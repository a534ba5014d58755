/*
 * Renders a table header cell as one fixed component: either a component supplied by the caller or
 * a panel with a centered icon. Both use a caption background and a one-pixel bottom and right
 * grid-line border. The constructors set the component and tooltip once. Each render call ignores
 * the value, selection and focus, and only resizes that component to the column's header rectangle
 * before returning it.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers;

import com.intellij.ui.JBColor;
import com.intellij.util.ui.UIUtil;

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

  public TableHeaderRenderer(JComponent compo) {
    customCompo = compo;
    // The caller's component gets its background and border overwritten. Its tooltip is read only
    // here, so later tooltip changes on it are not seen.
    customCompo.setBackground(getColorCaptionBackground());
    customCompo.setBorder(CAPTION_BORDER);
    tooltip = customCompo.getToolTipText();
  }

  @Override
  public Dimension getPreferredSize() {
    return (customCompo == null) ? super.getPreferredSize() : customCompo.getPreferredSize();
  }

  static Color getColorBackground(boolean selected) {
    return selected ? UIUtil.getTableSelectionBackground() : UIUtil.getTableBackground();
  }

  static Color getColorForeground(boolean selected) {
    return selected ? UIUtil.getTableSelectionForeground() : UIUtil.getTableForeground();
  }

  static Color getColorCaptionBackground() {
    // JBColor uses the first color in light themes and the second in dark themes.
    return new JBColor(0xf2f2f2, 0x414145);
  }

  public TableHeaderRenderer(Icon icon, String tooltip) {
    // A 2-pixel gap in the border layout. Only the center slot is used.
    JPanel panel = new JPanel(new BorderLayout(2, 2));
    JLabel someLabel = new JLabel(icon);
    someLabel.setOpaque(false);
    someLabel.setHorizontalAlignment(SwingConstants.CENTER);
    panel.add(someLabel, BorderLayout.CENTER);
    panel.setBackground(getColorCaptionBackground());
    customCompo = panel;
    customCompo.setBorder(CAPTION_BORDER);
    this.tooltip = tooltip;
  }

  @Override
  public String getToolTipText() {
    return tooltip;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int row,
                                                 int column) {
    // Sizing to the real header rectangle lets the component's layout, such as centering the icon,
    // fit the current column width. This needs a table with a header, since getTableHeader returns
    // null otherwise.
    Rectangle rect = table.getTableHeader().getHeaderRect(column);
    customCompo.setSize(rect.width, rect.height);
    customCompo.doLayout();
    return customCompo;
  }

  /**
   * Static, so it is set when the class is initialized, before either constructor runs, even
   * though it is declared last.
   */
  private static final Border CAPTION_BORDER = BorderFactory.createMatteBorder(0, 0, 1, 1, UIUtil.getTableGridColor());
}
