package com.talnolio.javarebel.idea.plugin.guide.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A flow layout that wraps: its preferred height holds all rows that the container's width
 * gives, so the buttons of a narrow guide window move to the next line instead of being cut.
 */
class MyFlowLayout extends FlowLayout {

  MyFlowLayout(int align) {
    super(align);
  }

  @Override
  public Dimension preferredLayoutSize(Container target) {
    synchronized (target.getTreeLock()) {
      Insets insets = target.getInsets();
      int maxWidth = target.getWidth() > 0 ? target.getWidth() - insets.left - insets.right - 2 * getHgap() : Integer.MAX_VALUE;
      int width = 0;
      int height = 0;
      int rowWidth = 0;
      int rowHeight = 0;
      for (int i = 0; i < target.getComponentCount(); i++) {
        if (!target.getComponent(i).isVisible()) {
          continue;
        }
        Dimension size = target.getComponent(i).getPreferredSize();
        if (rowWidth > 0 && rowWidth + getHgap() + size.width > maxWidth) {
          width = Math.max(width, rowWidth);
          height += rowHeight + getVgap();
          rowWidth = 0;
          rowHeight = 0;
        }
        rowWidth += (rowWidth > 0 ? getHgap() : 0) + size.width;
        rowHeight = Math.max(rowHeight, size.height);
      }
      width = Math.max(width, rowWidth);
      height += rowHeight;
      return new Dimension(width + insets.left + insets.right + 2 * getHgap(), height + insets.top + insets.bottom + 2 * getVgap());
    }
  }
}
