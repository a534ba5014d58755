/*
 * Turns the IDE's HTTP proxy settings into JVM system-property arguments of the form
 * "-Dkey=value". It can append them to a command line or apply them to the running JVM. proxyArgs
 * adds them only when a license server URL is set and not blank. enableProxy parses the same
 * strings into system properties, and disableProxy clears a fixed list of keys. getProxySettings
 * turns any failure from the platform into an empty list.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.net.HttpConfigurable;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.settings.misc.ProxyLoginApiCompatPatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;

public class LicenseServerUtils {

  private final static Log log = Log.getInstance(LicenseServerUtils.class);
  private static String[] keys = new String[]{"proxySet","http.proxyPort", "http.proxyHost", "https.proxyHost", "https.proxyPort"};

  public static String[] proxyArgs(String... otherArgs) {
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    // A null URL returns the caller's array unchanged, with no proxy arguments added.
    if (conf.licenseServerUrl().getValueOrDefault() == null) {
      return otherArgs;
    }
    LinkedList<String> list = new LinkedList<String>(Arrays.asList(otherArgs));
    // A blank URL such as "  " also adds nothing and falls through to return the original array.
    if (!conf.licenseServerUrl().getValueOrDefault().trim().isEmpty()) {
      try {
        list.addAll(getProxySettings());
        return list.toArray(new String[list.size()]);
      }
      catch (IllegalStateException ignore) {
        return otherArgs;
      }
      catch (Exception e) {
        new IdeaBalloon(e.getMessage(), Level.INFO, false).show();
        log.error(e);
        return otherArgs;
      }
    }
    return otherArgs;
  }

  private static List<String> getProxySettings() {
    try {
      return getProxyCmdLineProperties();
    }
    catch (Throwable e) {
      log.info("Proxy settings could not be asked from platform");
      return Collections.emptyList();
    }
  }

  private static List<String> getProxyCmdLineProperties() {
    List<String> proxy = new ArrayList<String>();
    HttpConfigurable httpConfigurable = HttpConfigurable.getInstance();
    if (httpConfigurable.USE_HTTP_PROXY) {
      proxy.add("-Dhttp.proxySet=true");
      proxy.add("-Dhttp.proxyHost=" + httpConfigurable.PROXY_HOST);
      proxy.add("-Dhttp.proxyPort=" + httpConfigurable.PROXY_PORT);

      ProxyLoginApiCompatPatch proxyLogin = new ProxyLoginApiCompatPatch(httpConfigurable);
      // Credentials are passed only when the password is kept and the login is non-empty.
      if (httpConfigurable.KEEP_PROXY_PASSWORD && StringUtil.isNotEmpty(proxyLogin.getProxyLogin())) {
        proxy.add("-Dhttp.proxyUser=" + proxyLogin.getProxyLogin());
        proxy.add("-Dhttp.proxyPassword=" + httpConfigurable.getPlainProxyPassword());
      }
    }
    return proxy;
  }

  public static void enableProxy() {
     log.debug("Proxy enabled.");
    for (String str : getProxySettings()) {
      // The limit of 2 keeps a value that contains '=' whole, so "-Dhttp.proxyHost=a=b" gives the
      // key "-Dhttp.proxyHost" and the value "a=b".
      String[] spl = str.split("=", 2);

      String key = spl[0];
      // The "-D" prefix is a command-line form, so it is stripped to get the bare property name.
      if (key.startsWith("-D")) {
        key = key.substring(2);
      }

      // never write the proxy password to the log
      log.debug(key + " " + (key.endsWith("Password") ? "****" : spl[1]));
      System.setProperty(key, spl[1]);
    }
  }

  public static void disableProxy() {
    log.debug("Proxy disabled.");
    for (String k : keys) {
      System.clearProperty(k);
    }
  }
}
