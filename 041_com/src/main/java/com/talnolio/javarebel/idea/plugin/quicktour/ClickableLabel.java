/*
 * Swing label that works as a click target: releasing the mouse over it fires the supplied
 * listener, and setSelected and setNotSelected restyle its HTML text and border. The unstyled text
 * is kept so that either style can be rebuilt from it.
 */
package com.talnolio.javarebel.idea.plugin.quicktour;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.BevelBorder;

import org.zeroturnaround.common.util.HtmlUtils;

public class ClickableLabel extends JLabel {

  public static final Color SELECTED_COLOR = new Color(0x5c, 0xe6, 0x8a);

  ActionListener action;
  /**
   * Holds the unstyled constructor text. Both styling methods wrap this value and not the current
   * label text, which already contains HTML.
   */
  private String originalText;

  public ClickableLabel(final String text, final ActionListener action) {
    super(text);
    this.originalText = text;
    this.action = action;
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    setOpaque(true);
    addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent e) {
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
        // The event's source is the anonymous mouse listener, not the label, and its command
        // string is empty.
        action.actionPerformed(new ActionEvent(this, e.getID(), ""));
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }
    });

    // Every label starts in the unselected style, with white text and no border.
    setNotSelected();
  }

  public void setSelected() {
    setText(htmlSelected(originalText));
    // A lowered bevel border marks the selected state; setNotSelected clears it by passing null.
    setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    repaint();
  }

  public void setNotSelected() {
    setText(htmlNotSelected(originalText));
    setBorder(null);
    repaint();
  }

  public String htmlSelected(String title) {
    return HtmlUtils.html(HtmlUtils.smallFat(HtmlUtils.color(title, "#111111")));
  }

  public String htmlNotSelected(String title) {
    return HtmlUtils.html(HtmlUtils.smallFat(HtmlUtils.color(title, "#FFFFFF")));
  }

}
