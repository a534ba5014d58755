/*
 * Handles Register messages by opening a browser page. Evaluation messages with usage reporting
 * enabled get a registration URL carrying the message properties; every other case gets a
 * thank-you URL carrying the IDE name. init sets both base URLs and must run before sendMessage
 * builds one. openURL tries the Desktop API through reflection, then a FileManager class on macOS,
 * then rundll32 on Windows or the first browser found by which.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.PG;
import com.talnolio.javarebel.Xh;
import com.talnolio.javarebel.aw;
import com.talnolio.javarebel.zn;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend.Lazy;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class BrowserController implements Lazy {
  
  private static final Logger log = LoggerFactory.getLogger("BrowserController");
  
  public static final String PROPERTY_OPEN_BROWSER = "rebel.open_browser";
  public static final String PROPERTY_USAGE_REPORTING = "rebel.usage_reporting";
  /**
   * Preference key whose stored value marks that a Register message was already handled.
   */
  public static final String BROWSER_REGISTERED = "browser-registered";

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  /**
   * Set only by init; each base URL ends in '?' so query parameters can be appended directly.
   */
  private String registerURL;
  private String thankURL;
  
  public BrowserController(Preferences preferences, UserMetadata userMetadata) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
  }
  
  @Override
  public void init(boolean useInHouseMetrics) {
    // useInHouseMetrics selects the staging endpoints instead of the production ones.
    registerURL = useInHouseMetrics ?
        "https://api-staging.exampleorg.example/event/jrebel/?" :
        "https://api.exampleorg.example/event/jrebel/?";
    thankURL = useInHouseMetrics ? 
        "https://www-staging.exampleorg.example/software/jrebel/download/thank-you-for-using-jrebel/?" : 
        "https://exampleorg.example/software/jrebel/download/thank-you-for-using-jrebel/?";
  }

  private static boolean isEnabled(String property) {
    return aw.a(property, true);
  }

  public void sendMessage(ReportMessage msg) throws Exception {
    // Messages of any other type are ignored.
    if (MessageType.Register.equals(msg.getType())) {
      if (alreadyRegistered()) {
        log.debug("alreadyRegistered - Ignoring sendMessage()");
        return;
      }
      // The marker is written before the open_browser check, so the page is tried at most once,
      // even when opening is disabled or fails.
      markRegistered();
      if (!isEnabled(PROPERTY_OPEN_BROWSER)) {
        log.debug("!rebel.open_browser - Ignoring sendMessage()");
        return;
      }
      if (isEnabled(PROPERTY_USAGE_REPORTING) && msg.isEval()) {
        try {
          String uri = registerURL + createRegisterParams(msg);
          openURL(uri);
        } catch (Exception e) {
          // Failures are only logged, and the marker stays set.
          log.warn(null, e);
        } 
      } else {
        try {
          String uri = thankURL + createThanksParams();
          openURL(uri);
        } catch (Exception e) {
          log.warn(null, e);
        }
      }
    }
  }

  private String createRegisterParams(ReportMessage msg) {
    Map<String,Object> props = msg.getProperties();
    List<Xh> params = new ArrayList<Xh>();
    // Every property becomes a parameter. A non-String value is logged and sent empty; for
    // example, {a="x", b=5} gives a=x and an empty b.
    for (Map.Entry<String,Object> entry : props.entrySet()) {
      Object value = entry.getValue();
      if (value instanceof String) {
        params.add(new Xh(entry.getKey(), (String) value));
      } else {
        log.warn("can't add property {} = {}", entry.getKey(), value);
        params.add(new Xh(entry.getKey(), ""));
      }
    }
    return PG.a(params, "UTF-8");
  }

  private String createThanksParams() {
    // A null IDE name falls back to "standalone", giving "ide=standalone".
    return "ide=" + (userMetadata.ide != null ? userMetadata.ide : "standalone");
  }
  
  protected void openURL(String url) throws Exception {
    log.trace("open URL '{}'", url);
    // 1st try Java Desktop class
    try {
      // The class is loaded reflectively, so a runtime without java.awt.Desktop throws here and
      // falls through to the platform checks.
      Class<?> desktop = Class.forName("java.awt.Desktop");
      final URI uri = new URI(url);

      log.trace("Using Java Desktop API to open URL '{}'", url);
      // Calls the static getDesktop and then browse on the instance it returns. Any exception is
      // logged and the next approach is tried.
      desktop.getMethod("browse", new Class[] {URI.class})
            .invoke(desktop.getMethod("getDesktop").invoke(null), new Object[] {uri});
      return;
    } catch (Exception e) {
      log.warn("Could not open URL through Desktop.getDesktop()", e);
    }

    // Lowercasing uses Locale.ENGLISH, so the "mac" and "windows" checks do not depend on the
    // default locale.
    String osName = System.getProperty("os.name", "unknown").toLowerCase(Locale.ENGLISH);
    log.info("Detected name of installed OS: " + osName);

    // 2nd try on MAC OS try to use EIO FileManager
    if (osName.indexOf("mac") >= 0) {
      try {
        Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
        Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] {String.class});
        log.trace("Using " + fileMgr + " to open URL '" + url + "'");
        openURL.invoke(null, new Object[] {url});
        return;
      } catch (ClassNotFoundException e) {
        log.error("Cound not find class \"com.apple.eio.FileManager\"", e);
      }
    }

    // 3rd platform detection
    String browser = null;
    String[] command;

    // case Windows
    if (osName.startsWith("windows")) {
      // rundll32 hands the URL to FileProtocolHandler in url.dll.
      command = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
      log.trace("Using Windows API to open URL '{}'", url);
    }
    // case Linux/Unix
    else { 
      //define a set of commonly detectable linux browsers
      // check all of them for availability one by one (in their preference order)
      String[] browsers = {
          "xdg-open","sensible-browser", "google-chrome", "chromium-browser", "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
      // Takes the first name for which "which" exits with 0, so the array order sets preference
      // and xdg-open wins when installed.
      for (String possibleBrowser : browsers) {
        if (safeExternalBlockingProcessExecution(new String[] {"which", possibleBrowser})) {
          browser = possibleBrowser;
          break;
        }
      }
      if (browser == null) {
        log.warn("Can't detect any web browser!");
        // sendMessage catches this exception and logs it.
        throw new Exception("Could not find web browser");
      }
      command = new String[] {browser, url};
      log.trace("Using Linux browser '{}' to open URL '{}'", browser, url);
    }

    // finally attempt to open the URL via an external process
    Runtime.getRuntime().exec(command);
  }
  
  private static boolean safeExternalBlockingProcessExecution(String[] command) throws InterruptedException {
    try {
      // Blocks until the process ends, and only exit code 0 counts as found. A start failure
      // returns false, while an interrupt propagates.
      return Runtime.getRuntime().exec(command).waitFor() == 0;
    } catch (IOException e) {
      log.error("Error during external process start: " + zn.b_2(command), e);
      return false;
    }
  }

  private boolean alreadyRegistered() {
    // Any stored value counts, not only "true".
    return preferences.get(BROWSER_REGISTERED) != null;
  }

  /**
   * Writes the marker only when no value is stored yet, so repeated calls leave it unchanged.
   */
  public void markRegistered() {
    if (!alreadyRegistered()) {
      preferences.put(BROWSER_REGISTERED, "true");
    }
  }
}
