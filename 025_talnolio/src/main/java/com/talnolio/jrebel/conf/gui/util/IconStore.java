package com.talnolio.jrebel.conf.gui.util;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Icons of the wizard, read from the icons folder beside this class; null when a file is absent.
 */
public final class IconStore {

  public static final ImageIcon pasteIcon = load("paste.png");
  public static final ImageIcon doneIcon = load("done.png");
  public static final ImageIcon errorIcon = load("error.png");

  private IconStore() {
  }

  private static ImageIcon load(String name) {
    URL url = IconStore.class.getResource("icons/" + name);
    return url == null ? null : new ImageIcon(url);
  }
}
