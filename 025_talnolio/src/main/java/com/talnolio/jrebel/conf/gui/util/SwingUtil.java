package com.talnolio.jrebel.conf.gui.util;

import java.awt.Component;
import java.awt.Window;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Swing set-up of the wizard windows.
 */
public final class SwingUtil {

  private SwingUtil() {
  }

  /** The window that holds the component (the component itself when it is a window). */
  public static Window getWindowForComponent(Component component) {
    if (component == null || component instanceof Window) {
      return (Window) component;
    }
    return SwingUtilities.getWindowAncestor(component);
  }

  /** Gives the window the product icon, when the icon is on the class path. */
  public static void initIcon(Window window) {
    URL url = SwingUtil.class.getResource("icons/jrebel.png");
    if (url != null) {
      window.setIconImage(new ImageIcon(url).getImage());
    }
  }

  /** The look of the operating system; the default look stays when it cannot be set. */
  public static void initLookAndFeel() {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ignored) {
      // keep the default look and feel
    }
  }
}
