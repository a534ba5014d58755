/*
 * Opens the user's browser on an account page whose query string carries the properties of an
 * EmailIdentifyMessage. open builds the query and then tries each launch method in turn: the
 * Desktop API, the Mac file manager through reflection, rundll32 on Windows, or the first browser
 * that which finds on other systems. Any failure from building or launching is logged as a warning
 * and not rethrown to the caller.
 */
package com.talnolio.javarebel;

import java.awt.Desktop;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class BrowserController {

  private static final Logger logger = LoggerFactory.getLogger("BrowserController");   

  private static final String ACCOUNT_URL_BASE = "http://update.vendor.example/product/?";

  public void open(EmailIdentifyMessage message) {
    try {
      String query = buildQuery(message);
      openUrl(ACCOUNT_URL_BASE + query);
    } catch (Exception e) {
      logger.warn("can't open browser", e);
    }
  }

  private String buildQuery(EmailIdentifyMessage message) {
    Map<String, Object> properties = message.getProperties();
    List<NameValue> values = new ArrayList<NameValue>();
    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      Object v = entry.getValue();
      // Non-string values, null included, are logged and sent as an empty value, so the key still
      // appears in the query.
      if (v != null && v instanceof String) {
        values.add(new NameValue(entry.getKey(), (String) v));
      } else {
        logger.warn("can't add property {} = {}", entry.getKey(), v);
        values.add(new NameValue(entry.getKey(), ""));
      }
    }
    return QueryEncoder.format(values, "UTF-8");
  }

  @SuppressWarnings("unchecked")
  private static void openUrl(String url) throws Exception {
    // Attempt to use Java SE Desktop API to launch browser
    logger.trace("open URL '{}'", url);
    try {
      // This throws when the class is absent, and browse can throw where the desktop is
      // unsupported; either case falls through to the platform-specific code below.
      Class.forName("java.awt.Desktop");
      URI uri = new URI(url);
      logger.trace("Using Java Desktop API to open URL '{}'", url);
      Desktop.getDesktop().browse(uri);
      return;
    } catch (Exception e) {
        // ignore, try without Desktop
    }

    // Determine the platform
    String osName = System.getProperty("os.name");

    // An exception from the reflective lookup or call propagates to open, which only logs it, so
    // no further launch method is tried on a Mac.
    if (osName.indexOf("Mac") != -1) {
      // use the Apple file manager
      Class fileMgr = Class.forName("com.apple.eio.FileManager");
      Method openURL = fileMgr.getDeclaredMethod("openURL",
              new Class[] { String.class });
      logger.trace("Using " + fileMgr + " to open URL '" + url + "'");
      openURL.invoke(null, new Object[] { url });
      return;
    }

    // Start process depending on the platform
    String[] command = null;
    if (osName.startsWith("Windows")) {
      // Assume the Windows platform
      command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
      logger.trace("Using Windows API to open URL '{}'", url);
    } else {
      // Linux or UNIX - test for various browsers
      String[] browsers = { "xdg-open", "sensible-browser", "firefox", "opera",
        "konqueror", "epiphany", "mozilla", "netscape" };
      String browser = null;
      // The loop stops at the first name for which which exits with status 0, so xdg-open is
      // chosen over the later entries whenever it is present.
      for (int i = 0; i < browsers.length && browser == null; i++)
        if (Runtime.getRuntime().exec(new String[] { "which", browsers[i] }).waitFor() == 0)
          browser = browsers[i];
      if (browser == null)
        throw new Exception("Could not find web browser");
      else {
        command = new String[] { browser, url };
        logger.trace("Using Linux browser '{}' to open URL '{}'", browser, url);
      }
    }

    // execute the command
    Runtime.getRuntime().exec(command);
  }
}
