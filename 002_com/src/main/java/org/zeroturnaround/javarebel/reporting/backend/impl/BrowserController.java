/*
 * Handles only Register report messages, and acts at most once per preferences store, using a
 * preference flag. The first Register message sets the flag. It then opens a registration URL
 * carrying the message properties and user id when usage reporting is on and the message is an
 * evaluation; otherwise it opens a thank-you page tagged with the IDE. Opening either sends a
 * plain HTTP GET, when browser opening is disabled, or launches a browser. The browser is tried
 * through the Desktop API, then the Mac file manager, then rundll32 on Windows or the first
 * browser that `which` finds elsewhere. init must run first, because it sets both base URLs.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.ConfigProperties;
import com.talnolio.javarebel.HttpClientFactory;
import com.talnolio.javarebel.ProxyManager;
import com.talnolio.javarebel.ProxySelector2;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpResponse;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.NameValuePair;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.HttpClientResponseHandler;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.message.BasicNameValuePair;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.net.URIBuilder;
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
   * Both switches default to true when unset, because isEnabled passes true as the default.
   */
  public static final String PROPERTY_OPEN_BROWSER = "rebel.open_browser";
  public static final String PROPERTY_USAGE_REPORTING = "rebel.usage_reporting";

  /**
   * Preference key whose presence, with any value, means registration already happened.
   */
  public static final String BROWSER_REGISTERED = "browser-registered";
  private final Preferences preferences;
  private final UserMetadata userMetadata;
  
  /**
   * Stays null until init runs.
   */
  private String registerURL;
  private String thankURL;
  
  public BrowserController(Preferences preferences, UserMetadata userMetadata) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
  }
  
  @Override
  public void init(boolean staging) {
    // Both base URLs end in "?", so query parameters can be appended directly without a separator.
    registerURL = staging ? "https://api-staging.vendor.example/event/app/?" : "https://api.vendor.example/event/app/?";
    thankURL = staging ? "https://www-staging.vendor.example/software/app/download/thank-you/?" : "https://www.vendor.example/software/app/download/thank-you/?";
  }
  
  private static boolean isEnabled(String prop) {
    return ConfigProperties.getBoolean(prop, true);
  }

  @Override
  public void sendMessage(IReportMessage message) throws Exception {
    // Every other message type is ignored without logging.
    if (MessageType.Register.equals(message.getType())) {
      if (alreadyRegistered()) {
        log.debug("alreadyRegistered - Ignoring sendMessage()");
        return;
      } else {
        // The flag is set before anything is opened, so a failure to open still counts as
        // registered and is never retried.
        markRegistered();
        // With rebel.usage_reporting set to false, even an evaluation message goes to the
        // thank-you page instead.
        if (isEnabled(PROPERTY_USAGE_REPORTING) && message.isEval()) {
          try {
            URIBuilder urlBuilder = new URIBuilder(registerURL);
            urlBuilder.addParameters(createRegisterParams(message));

            openURL(urlBuilder.build().toString());
          } catch (Exception e) {
            // Exceptions are only logged, so a failure to open the page never propagates out of
            // sendMessage.
            log.warn(null, e);
          }
        } else {
          try {
          // Produces the thank-you base URL followed by, for example, "ide=standalone".
          openURL(thankURL + createThanksParams());
          } catch (Exception e) {
            log.warn(null, e);
          }
        }
      }
    }
  }
  
  private List<NameValuePair> createRegisterParams(IReportMessage message) {
    Map<String, Object> properties = message.getProperties();
    List<NameValuePair> nvps = new ArrayList<>();
    for (Map.Entry<String, Object> e : properties.entrySet()) {
      Object value = e.getValue();
      // A null value also fails this check and is sent as an empty parameter.
      if (!(value instanceof String)) {
        // non-string values are sent as empty parameters
        log.warn("can't add property {} = {}", e.getKey(), value);
        nvps.add(new BasicNameValuePair(e.getKey(), ""));
      } else {
        nvps.add(new BasicNameValuePair(e.getKey(), (String) value));
      }
    }
    // user_id is appended after the message properties; if they already hold that key, both pairs
    // end up in the query.
    String userId = message.getId(preferences.snapshot());
    nvps.add(new BasicNameValuePair("user_id", userId));
    return nvps;
  }
  
  private String createThanksParams() {
    // A null ide falls back to "standalone".
    return "ide=" + (userMetadata.ide != null ? userMetadata.ide : "standalone");
  }

  private void openURL(String url) throws Exception {
    log.debug("Browser open url: {}", url);
    // With browser opening disabled, the URL is still requested, but silently, so the server sees
    // the visit without any window appearing.
    if (!isEnabled(PROPERTY_OPEN_BROWSER)) {
      sendGetRequest(url);
    } else {
      openURLInBrowser(url);
    }
  }


  private void sendGetRequest(String url) throws IOException, GeneralSecurityException {
    // Uses a 5000 ms timeout and the generic proxy settings; the client is closed in finally even
    // when execute throws.
    CloseableHttpClient httpclient = HttpClientFactory.createClient(5000, new ProxySelector2(ProxyManager.getGenericProxy())).build();
    try {
      HttpGet httpget = new HttpGet(url);
      httpclient.execute(httpget, new HttpClientResponseHandler<Object>() {
        @Override
        public Object handleResponse(ClassicHttpResponse response) throws IOException {
          log.trace("Request response code: {} {}", response.getCode(), response.getReasonPhrase());
          // The body is consumed and discarded so the connection can be released; the status code
          // is only logged and is never treated as an error.
          EntityUtils.consume(response.getEntity());
          return null;
        }
      });
    } finally {
      httpclient.close();
    }
    
  }

  protected void openURLInBrowser(String url) throws Exception {
    log.trace("open URL '{}'", url);

    // check the Desktop.getDesktop first:
    try {
      // Loading Desktop reflectively means a missing class or an unsupported browse action just
      // raises an exception, which is caught below so the OS-specific paths are tried.
      Class desktopClass = Class.forName("java.awt.Desktop");
      URI uri = new URI(url);

      log.trace("Using Java Desktop API to open URL '{}'", url);
      Method getDesktop = desktopClass.getMethod("getDesktop");
      Method browse = desktopClass.getMethod("browse", new Class[] { URI.class });
      browse.invoke(getDesktop.invoke(null, new Object[] {}), new Object[] { uri });

      return;

    } catch (Exception e) {
      log.warn("Could not open URL through Desktop.getDesktop()", e);
    }

    // Lowercasing with the English locale turns, for example, "Mac OS X" into "mac os x", and
    // keeps locale-specific case rules from breaking the "windows" check.
    String osname = System.getProperty("os.name", "unknown").toLowerCase(Locale.ENGLISH);
    log.info("Detected name of installed OS: " + osname);

    // Check if we are on Mac
    if (osname.indexOf("mac") >= 0) {
      try {
        Class fileMgr = Class.forName("com.apple.eio.FileManager");
        Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] { String.class });

        log.trace("Using " + fileMgr + " to open URL '" + url + "'");
        openURL.invoke(null, new Object[] { url });

        return;

      } catch (ClassNotFoundException e) {
        log.error("Cound not find class \"com.apple.eio.FileManager\"", e);
      }
    }
    // Check if we are on Windows OS
    String[] cmd;
    if (osname.startsWith("windows")) {
      // Under Windows, try to use the DLL
      cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };

      log.trace("Using Windows API to open URL '{}'", url);

    } else {
      // ... not Windows - Linux?
      // Try to find a web browser
      String[] programs = { "xdg-open", "sensible-browser", "google-chrome", "chromium-browser", "firefox", "opera", "konqueror", "epiphany",
          "mozilla", "netscape" };
      String browser = null;
      // The list order sets priority: the first program that `which` finds wins, and each check
      // blocks until `which` exits.
      for (String b : programs) {
        if (safeExternalBlockingProcessExecution("which", b)) {
          browser = b;
          break;
        }
      }
      if (browser == null) {
        log.warn("Can't detect any web browser!");
        throw new Exception("Could not find web browser");

      } else {
        cmd = new String[] { browser, url };

        log.trace("Using Linux browser '{}' to open URL '{}'", browser, url);
      }
    }

    // The launched process is neither waited for nor checked.
    Runtime.getRuntime().exec(cmd);
  }
  
  /**
   * @param commandLine
   * @return true if OK
   * @throws InterruptedException
   */
  private static boolean safeExternalBlockingProcessExecution(String... commandLine) throws InterruptedException {
    try {
      Process p = Runtime.getRuntime().exec(commandLine);
      
      return (p.waitFor() == 0);
    } catch (IOException e) {
        log.error("Error during external process start: " + Arrays.toString(commandLine), e);
    }
    
    return false;
  }
  
  private boolean alreadyRegistered() {
    return preferences.get(BrowserController.BROWSER_REGISTERED) != null;
  }

  public void markRegistered() {
    // The check keeps an existing flag value from being overwritten.
    if (!alreadyRegistered()) {
      preferences.put(BrowserController.BROWSER_REGISTERED, "true");
    }
  }
}
