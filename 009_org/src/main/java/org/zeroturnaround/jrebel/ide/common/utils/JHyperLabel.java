package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.JLabel;

/**
 * A label that looks and acts like a hyperlink: a click opens its link in the browser and tells its
 * listener. While the mouse is over it, the text is underlined.
 */
public class JHyperLabel extends JLabel {

  private static final long serialVersionUID = 1L;

  /** Command that the listener gets when the label is clicked. */
  public static final String CLICK = "CLICK";

  private static volatile Supplier<Color> defaultColourProvider = () -> new Color(0x589DF6);

  private String link;
  private HyperLabelActionListener listener;
  private String plainText;

  /** Told when the user clicks the label. */
  public interface HyperLabelActionListener {
    void hyperlabelClicked(String actionCommand);
  }

  /** Sets where every label created afterwards takes its colour from (the IDE's link colour). */
  public static void setDefaultColourProvider(Supplier<Color> provider) {
    defaultColourProvider = provider;
  }

  public JHyperLabel() {
    this("", null, null);
  }

  public JHyperLabel(String text, String link) {
    this(text, link, null);
  }

  public JHyperLabel(String text, HyperLabelActionListener listener) {
    this(text, null, listener);
  }

  private JHyperLabel(String text, String link, HyperLabelActionListener listener) {
    super(text);
    this.link = link;
    this.listener = listener;
    setForeground(defaultColourProvider.get());
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (!isEnabled()) {
          return;
        }
        final String target = JHyperLabel.this.link;
        if (target != null) {
          Thread browse = new Thread(() -> SystemUtils.silentBrowseLink(target), "JR_HYPERLABEL_CLICK");
          browse.setDaemon(true);
          browse.start();
        }
        HyperLabelActionListener l = JHyperLabel.this.listener;
        if (l != null) {
          l.hyperlabelClicked(CLICK);
        }
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        if (isEnabled()) {
          plainText = getText();
          JHyperLabel.super.setText("<html><u>" + plainText + "</u></html>");
        }
      }

      @Override
      public void mouseExited(MouseEvent e) {
        if (plainText != null) {
          JHyperLabel.super.setText(plainText);
          plainText = null;
        }
      }
    });
  }

  @Override
  public void setText(String text) {
    plainText = null;
    super.setText(text);
  }

  public void setMouseClickActionListener(HyperLabelActionListener listener) {
    this.listener = listener;
  }
}
