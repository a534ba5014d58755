package com.talnolio.jrebel.conf.util;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens pages of the manual that comes with the JRebel installation.
 */
public final class DocUtil {

  private DocUtil() {
  }

  /**
   * Opens the page of the installation's doc folder in the system browser.
   *
   * @throws FileNotFoundException when the installation has no such page
   */
  public static void openManual(String page) throws IOException {
    File file = new File(new File(RebelUtil.getInstallDir(), "doc"), page);
    if (!file.isFile()) {
      throw new FileNotFoundException("Manual page not found: " + file.getAbsolutePath());
    }
    Desktop.getDesktop().browse(file.toURI());
  }
}
