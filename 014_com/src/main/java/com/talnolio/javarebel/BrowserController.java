/*
 * Opens the system browser on a fixed base URL followed by the message properties, form-encoded as
 * a query string. It tries the AWT Desktop API first. If that fails, it chooses by OS name: a
 * reflective FileManager.openURL call on Mac, the rundll32 URL handler on Windows, or the first
 * Unix browser command that `which` can find. Any failure ends in a logged warning and is not
 * rethrown.
 */
package com.talnolio.javarebel;

import java.awt.Desktop;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class BrowserController {
  private static final Logger log = LoggerFactory.getLogger("BrowserController");
  
  private static final String BASE_URL = "http://update.vendor.example/app/?";

  public void openBrowser(UserMessage message) {
    try {
      String properties = buildQuery(message);
      launchUrl(BASE_URL + properties);
    } catch (Exception e) {
      log.warn("can't open browser", e);
    }
  }

  /**
   * A null or non-String value becomes an empty parameter and is logged, so every key still
   * appears; for example {a="x", b=5} yields a=x and b= joined by &. The order follows the map's
   * iteration order.
   */
  @SuppressWarnings(value = { "unchecked" })
  private String buildQuery(UserMessage message) {
    Map<String, Object> properties = message.getProperties();

    List<NameValuePair> list = new ArrayList<NameValuePair>();
    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      Object value = entry.getValue();
      if (value != null && value instanceof String) {
        list.add(new NameValuePair(entry.getKey(), (String) value));
      } else {
        log.warn("can't add property {} = {}", entry.getKey(), value);
        list.add(new NameValuePair(entry.getKey(), ""));
      }
    }

    return EncodingUtil.formUrlEncode(list.toArray(new NameValuePair[list.size()]), "UTF-8");
  }

  private static void launchUrl(String url) throws Exception {
    log.trace("open URL '{}'", url);

    // Any failure here is swallowed, including a missing Desktop class, an unsupported browse
    // action or a bad URI, and control falls through to the OS-specific paths.
    try { // Desktop API browse() method
      Class.forName("java.awt.Desktop");
      URI uri = new URI(url);
      log.trace("Using Java Desktop API to open URL '{}'", url);
      Desktop.getDesktop().browse(uri);
      return;
    } catch (Exception e) {
    }

    String osName = System.getProperty("os.name");
    if (osName.indexOf("Mac") != -1) { // Mac
      Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
      Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] { String.class });
      log.trace("Using " + fileMgr + " to open URL '" + url + "'");
      // openURL is static, so it is invoked with a null target.
      openURL.invoke(null, url);
    } else {
      String[] commandArray = null;
      if (osName.startsWith("Windows")) { // Windows
        commandArray = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
        log.trace("Using Windows API to open URL '{}'", url);
      } else { // Assume anything else must be *nix
        String[] browsers = new String[] { "xdg-open", "sensible-browser", "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
        String browser = null;
        // Candidates are probed in list order and the loop stops at the first for which `which`
        // exits with 0. Each probe blocks in waitFor.
        for (int i = 0; i < browsers.length && browser == null; i++)
          if (Runtime.getRuntime().exec(new String[] { "which", browsers[i] }).waitFor() == 0) {
            browser = browsers[i];
          }
        if (browser == null) {
          // Reaching here means no candidate was found. The exception goes to openBrowser, which
          // logs it.
          throw new Exception("Could not find web browser");
        } else {
          commandArray = new String[] { browser, url };
          log.trace("Using Linux browser '{}' to open URL '{}'", browser, url);
        }
      }
      // exec starts the command and does not wait for it to finish.
      Runtime.getRuntime().exec(commandArray);
    }
  }

}
