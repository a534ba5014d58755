// Compile-only stand-in for the IntelliJ platform class com.intellij.util.ui.JBUI (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.util.ui;

import java.awt.Color;

public final class JBUI {

  private JBUI() {
  }

  /** The size scaled for the screen; no HiDPI scaling here. */
  public static int scale(int i) {
    return i;
  }

  public static final class CurrentTheme {
    public static final class Banner {
      public static final Color INFO_BORDER_COLOR = new Color(0xC2D6FC);
    }
  }
}
