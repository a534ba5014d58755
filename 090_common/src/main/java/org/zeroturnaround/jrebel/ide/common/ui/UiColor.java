package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Color;

/**
 * Colours of the messages in the common IDE screens.
 */
public final class UiColor {

  public static final Color MESSAGE_COLOR_OK = new Color(0x2E7D32);
  public static final Color MESSAGE_COLOR_IN_PROGRESS = new Color(0x555555);
  public static final Color MESSAGE_COLOR_ERROR = new Color(0xC62828);

  private UiColor() {
  }
}
