/*
 * Opens the system browser at a fixed update address whose query string is built from an email
 * report's data map. The map becomes form-encoded UTF-8 name/value pairs, with a null or
 * non-string value sent as an empty string. Opening first tries the desktop API; if that throws,
 * it falls back by OS name to a reflective file-manager call when the name contains Mac, a
 * rundll32 handler on Windows, or the first browser program found with which elsewhere. Any
 * failure is logged as a warning and not rethrown.
 */
package com.talnolio.javarebel;

import java.awt.Desktop;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class BrowserOpener {

  private static final Logger log     = LoggerFactory.getLogger("BrowserController");
  
  public void open(EmailReport report) {
    try {
      String query = buildQuery(report);
      openUrl("http://update.example/jrebel/?" + query);
    } catch (Exception e) {
      log.warn("can't open browser", e);
    }
  }

  private String buildQuery(EmailReport report) {
    Map form = report.getData();
    List params = new ArrayList();
    // Keys are cast to String, so a non-string key throws ClassCastException, which open catches
    // and logs.
    for (Map.Entry e : (Set<Map.Entry>) form.entrySet()) {
      Object val = e.getValue();
      if (val != null && val instanceof String) {
        params.add(new NameValuePair((String) e.getKey(), (String) val));
      } else {
        log.warn("can't add property {} = {}", e.getKey(), val);
        params.add(new NameValuePair((String) e.getKey(), ""));
      }
    }
    String postParams = EncodingUtil.formUrlEncode((NameValuePair[]) params.toArray(new NameValuePair[params.size()]), "UTF-8");
    return postParams;
  }

  static Class stringClass;

private static void openUrl(String url) throws Exception {
      log.trace("open URL '{}'", url);
        try {
            // Loading the class first sends runtimes without the desktop API straight to the
            // fallback; browse also throws when the desktop does not support it.
            Class.forName("java.awt.Desktop");
            URI uri = new URI(url);
            log.trace("Using Java Desktop API to open URL '{}'", url);
            Desktop.getDesktop().browse(uri);
          } catch (Exception e) {
            String osName = System.getProperty("os.name");
              if (osName.indexOf("Mac") != -1) {
                Class fileMgr = Class.forName("com.apple.eio.FileManager");
                Method openURL = fileMgr.getDeclaredMethod("openURL",  new Class[] {
                    stringClass == null ? stringClass = String[].class.getComponentType() : stringClass
                      });
                log.trace("Using " + fileMgr + " to open URL '" + url + "'");
                openURL.invoke(null, new Object[] { url });
            } else {
                String prog = null;
                String[] cmd = null;
                if (osName.startsWith("Windows")) {
                    cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
                    log.trace("Using Windows API to open URL '{}'", url);
                } else {
                    String[] browsers = { "xdg-open", "sensible-browser", "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                    // Stops at the first candidate for which which exits with 0, so array order
                    // sets preference; with only firefox installed, the first two lookups fail and
                    // firefox is chosen.
                    for (int i = 0; (i<browsers.length) && (prog==null); i++) {
                        if(Runtime.getRuntime().exec(new String[] {"which", browsers[i]}).waitFor() == 0) {
                            prog = browsers[i];
                        }
                    }
                    if (prog != null) {
                        cmd = new String[] { prog, url };
                        log.trace("Using Linux browser '{}' to open URL '{}'", prog, url);
                    } else {
                        throw new Exception("Could not find web browser");
                    }
                }
                // The browser process is started and not waited on.
                Runtime.getRuntime().exec(cmd);
            }
        }
    }
}
