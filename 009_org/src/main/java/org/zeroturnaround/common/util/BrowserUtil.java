package org.zeroturnaround.common.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.SystemUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class BrowserUtil {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(BrowserUtil.class);

  /**
   * Tries to open link in a browser, catching any errors and logging them under a warning level
   *
   * @param url
   */
  public static void silentOpenLink(String url) {
    try {
      BrowserUtil.openLink(url);
    } catch (Exception ex) {
      log.warn("Unable to open browse link: {}", url, ex);
    }
  }

  public static interface Browser {
    void browse(String url) throws IOException;
  }

  private final static Browser browser = BrowserUtil::openLinkImpl;

  /**
   * Open link with the default browser.
   *
   * @param link
   * @throws IOException
   */
  public static void openLink(String link) throws IOException {
    browser.browse(link);
  }

  static void openLinkImpl(String url) throws IOException {
    log.info("Opening link: '{}'", url);
    URI uri = URI.create(url);
    Desktop desktop = Desktop.getDesktop();
    if (desktop.isSupported(Desktop.Action.BROWSE)) {
      desktop.browse(uri);
    } else if (SystemUtils.IS_OS_LINUX) {
      //Fallback for Linux desktops without Desktop browse support
      Runtime runtime = Runtime.getRuntime();
      runtime.exec(new String[]{"xdg-open", uri.toASCIIString()});
    }
  }
}
