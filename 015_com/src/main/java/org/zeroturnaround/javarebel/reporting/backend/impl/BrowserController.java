/*
 * A lazily initialized message backend that acts only on Register messages, at most once per
 * preferences store. The first Register message records a marker preference. It then opens either
 * a registration URL built from the message properties or a thank-you URL carrying the IDE name.
 * init must run before sendMessage, because both URLs stay null until then. Opening goes to a
 * desktop browser, or to a plain HTTP GET when browser opening is disabled.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.HttpClientFactory;
import com.talnolio.javarebel.LicenseEnvironment;
import com.talnolio.javarebel.SslContextHolder;
import com.talnolio.javarebel.TrustStoreProvider;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.d;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.h;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.c;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.as;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.e;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.i;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.message.p;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.net.g;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.IReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class BrowserController implements MessageBackend.Lazy {

  static final Logger log = LoggerFactory.getLogger("BrowserController");

  /**
   * Both properties are read through isEnabled, which passes true as the default to
   * LicenseEnvironment.getBoolean.
   */
  public static final String PROPERTY_OPEN_BROWSER = "rebel.open_browser";
  public static final String PROPERTY_USAGE_REPORTING = "rebel.usage_reporting";

  /**
   * Preference key whose presence, with any non-null value, marks registration as done.
   */
  public static final String BROWSER_REGISTERED = "browser-registered";

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  //configured by init(), used to register user and where to redirect for thanking
  private String registerURL, thankURL;

  public BrowserController(Preferences preferences, UserMetadata userMetadata) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
  }

  @Override
  public void init(boolean inHouseMetrics) {
    // The staging hosts are used when in-house metrics apply. Both URLs end in "?" so query
    // parameters can be appended directly.
    registerURL = inHouseMetrics ?
      "https://api-staging.exampleco.example/event/jrebel/?" :
      "https://api.exampleco.example/event/jrebel/?";

    thankURL = inHouseMetrics ?
      "https://www-staging.exampleco.example/software/jrebel/download/thank-you-for-using-jrebel/?" :
      "https://www.exampleproduct.example/software/jrebel/download/thank-you-for-using-jrebel/?";
  }

  private static boolean isEnabled(String prop) {
    return LicenseEnvironment.getBoolean(prop, true);
  }

  @Override
  public void sendMessage(IReportMessage message) throws Exception {
    // Other message types fall through and do nothing.
    if (MessageType.Register.equals(message.getType())) {
      if (alreadyRegistered()) {
        log.debug("alreadyRegistered - Ignoring sendMessage()");
        return;
      }
      // The marker is written before the open attempt, so a failed open is never retried on later
      // Register messages.
      markRegistered();
      //Opening url in a browser either:
      if (isEnabled(PROPERTY_USAGE_REPORTING) && message.isEval()) {
        try {
          // uri.e receives the parameter list and uri.a_4() yields the final URL. Any failure is
          // logged at warn and swallowed, so sendMessage does not throw for open errors.
          g uri = new g(registerURL);
          uri.e(createRegisterParams(message));
          openURL(uri.a_4().toString());
        } catch (Exception e) {
          log.warn(null, e);
        }
      } else { //or
        try {
          openURL(thankURL + createThanksParams());
        } catch (Exception e) {
          log.warn(null, e);
        }
      }
    } // other message types are ignored
  }

  /**
   * Non-String values become empty parameters with a warning. For example, {plan="x", count=5}
   * yields plan=x and count= (empty), and user_id is always appended last.
   */
  private List<as> createRegisterParams(IReportMessage message) {
    Map<String, Object> content = message.getProperties();
    List<as> result = new ArrayList<>();
    for (Map.Entry<String, Object> e : content.entrySet()) {
      Object value = e.getValue();
      if (!(value instanceof String)) {
        log.warn("can't add property {} = {}", e.getKey(), value);
        result.add(new p(e.getKey(), ""));
      } else {
        result.add(new p(e.getKey(), (String) value));
      }
    }
    result.add(new p("user_id", message.getId(preferences.snapshot())));
    return result;
  }

  private String createThanksParams() {
    // A null IDE gives "ide=standalone".
    return "ide=" + (userMetadata.ide != null ? userMetadata.ide : "standalone");
  }

  private void openURL(String url) throws Exception {
    log.debug("Browser open url: {}", url);
    // With rebel.open_browser false, the URL is hit with a GET request instead, so the server
    // still sees the request without a browser window.
    if (!isEnabled(PROPERTY_OPEN_BROWSER)) {
      sendGetRequest(url);
    } else {
      openURLInBrowser(url);
    }
  }

  private void sendGetRequest(String url) throws IOException, GeneralSecurityException {
    // The client gets a 5000 timeout and the shared trust store, and it is closed in finally even
    // if the request throws.
    h httpClient = HttpClientFactory.newBuilder(5000, new SslContextHolder(TrustStoreProvider.getTrustStore())).a_3();
    try {
      httpClient.a(new d(url),
        new e<Object>() {
          @Override
          public Object handleResponse(c response) throws IOException {
            // The handler logs the response at trace, passes response.a_14() to i.a, and returns
            // null; the result is discarded.
            log.trace("Request response code: {} {}", response.a_3(), response.b_());
            i.a(response.a_14());
            return null;
          }
        });
    } finally {
      httpClient.close();
    }
  }

  /**
   * Open a specific URL with default browser
   *
   * @param url the URL to open
   */
  protected void openURLInBrowser(String url) throws Exception {
    // Protected, so subclasses can replace how URLs are opened.
    log.trace("open URL '{}'", url);
    try {
      // java.awt.Desktop is reached by reflection, so the class has no compile-time AWT
      // dependency. Any exception here, such as a missing class, a bad URI or a failed browse,
      // drops into the OS-specific fallbacks.
      Class<?> desktopClass = Class.forName("java.awt.Desktop");
      URI uri = new URI(url);
      // try through Desktop API
      log.trace("Using Java Desktop API to open URL '{}'", url);
      Method desktopMethod = desktopClass.getMethod("getDesktop");
      Method browseMethod = desktopClass.getMethod("browse", URI.class);
      browseMethod.invoke(desktopMethod.invoke(null), uri);
    } catch (Exception e) {
      log.warn("Could not open URL through Desktop.getDesktop()", e);
      final String osName = System.getProperty("os.name", "unknown").toLowerCase(Locale.ENGLISH);
      log.info("Detected name of installed OS: " + osName);
      String[] browser;
      // On macOS only ClassNotFoundException is caught. That case then falls into the non-Windows
      // branch below, because "mac..." does not start with "windows".
      if (osName.indexOf("mac") >= 0) {
        try {
          Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
          Method openURL = fileMgr.getDeclaredMethod("openURL", String.class);
          log.trace("Using " + fileMgr + " to open URL '" + url + "'");
          openURL.invoke(null, url);
          return;
        } catch (ClassNotFoundException exx) {
          log.error("Cound not find class \"com.apple.eio.FileManager\"", exx);
        }
      }
      if (!osName.startsWith("windows")) {
        // try opening via some known linux browser binaries
        String[] browsers = new String[]{"xdg-open", "sensible-browser", "google-chrome", "chromium-browser", "firefox", "opera", "konqueror", "epiphany", "com.talnolio.jrebel.bundled.mozilla", "netscape"};
        String browserName = null;
        // The browsers are probed in list order with "which"; the first one whose probe exits with
        // 0 is used.
        for (String b : browsers) {
          if (safeExternalBlockingProcessExecution("which", b)) {
            browserName = b;
            break;
          }
        }
        if (browserName == null) {
          log.warn("Can't detect any web browser!");
          // With no browser found, this exception leaves the method and reaches sendMessage's
          // catch.
          throw new Exception("Could not find web browser");
        }
        browser = new String[]{browserName, url};
        log.trace("Using Linux browser '{}' to open URL '{}'", browserName, url);
      } else {
        browser = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};
        log.trace("Using Windows API to open URL '{}'", url);
      }
      // The browser process is started but not waited on.
      Runtime.getRuntime().exec(browser);
    }
  }

  /**
   * Returns true only on exit code 0. An IOException from exec gives false, while
   * InterruptedException from waitFor propagates to the caller.
   */
  private static boolean safeExternalBlockingProcessExecution(String... commandLine) throws InterruptedException {
    try {
      Process p = Runtime.getRuntime().exec(commandLine);
      return p.waitFor() == 0;
    } catch (IOException e) {
      log.error("Error during external process start: " + Arrays.toString(commandLine), e);
      return false;
    }
  }

  private boolean alreadyRegistered() {
    return preferences.get(BROWSER_REGISTERED) != null;
  }

  /**
   * Idempotent: "true" is written only when the key is absent.
   */
  public void markRegistered() {
    if (!alreadyRegistered()) {
      preferences.put(BROWSER_REGISTERED, "true");
    }
  }
}
