package org.zeroturnaround.jrebel.ide.common;

/**
 * The IDE's theme, as the common screens see it; each IDE plug-in sets its own at start-up.
 */
public abstract class ThemeSupport {

  private static volatile ThemeSupport instance;

  public static void setInstance(ThemeSupport themeSupport) {
    instance = themeSupport;
  }

  public static ThemeSupport getInstance() {
    return instance;
  }

  public abstract boolean isDarkTheme();
}
