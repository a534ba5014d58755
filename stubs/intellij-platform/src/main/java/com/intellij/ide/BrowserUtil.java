// Compile-only stand-in for the IntelliJ platform class com.intellij.ide.BrowserUtil in its newer form (browse(String)) that
// replaces the openapi 7.0.3 one; the IDE provides the real one. Here both members open the URL in the desktop browser.
package com.intellij.ide;

import java.awt.Desktop;
import java.net.URI;

public class BrowserUtil {

  public static void browse(String url) {
    try {
      Desktop.getDesktop().browse(new URI(url));
    } catch (Exception e) {
      throw new IllegalStateException("Cannot open " + url, e);
    }
  }

  public static void launchBrowser(String url) {
    browse(url);
  }
}
