/*
 * Reads and writes one proxy host, port, user and password per ProxySource.Destination in the
 * shared preferences store under the metadata directory. Keys come from the Proxy enum templates
 * filled with the destination's metricsName, so readProxySettings and saveProxySettings address
 * the same four entries. getProxyFor ignores the URL and returns whatever is stored.
 */
package com.talnolio.http;

import org.zeroturnaround.http.ProxySettings;

import com.talnolio.http.proxy.ProxySource;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.net.URL;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

/**
 * This class reads & saves proxy settings from preferences
 */
public class PreferencesProxyProvider implements ProxyProvider {

  private enum Proxy {
    HOST("http.%s.proxyHost"),
    PORT("http.%s.proxyPort"),
    USER("http.%s.proxyUser"),
    PASSWORD("http.%s.proxyPassword");

    private String template;

    Proxy(String template) {
      this.template = template;
    }

    String key(ProxySource.Destination destination) {
      // For a destination whose metricsName is foo, PORT yields http.foo.proxyPort.
      return String.format(template, destination.metricsName);
    }
  }

  private final ProxySource.Destination destination;

  public PreferencesProxyProvider(ProxySource.Destination destination) {
    this.destination = destination;
  }

  public ProxySettings getProxyFor(URL url) {
    return readProxySettings(destination);
  }

  public static ProxySettings readProxySettings(ProxySource.Destination destination) {
    PreferencesSnapshot snapshot = prefs().snapshot();
    String proxyHost = snapshot.get(Proxy.HOST.key(destination));
    long proxyPort = snapshot.getLong(Proxy.PORT.key(destination), -1);
    // A missing host or a missing port counts as no proxy, and so does a stored port of -1, which
    // saveProxySettings writes when unsetting.
    if (proxyHost == null || proxyPort == -1) {
      return null;
    }
    String proxyUser = snapshot.get(Proxy.USER.key(destination));
    String proxyPassword = snapshot.get(Proxy.PASSWORD.key(destination));

    return new ProxySettings(proxyHost, (int) proxyPort, proxyUser, proxyPassword);
  }

  public static void saveProxySettings(ProxySettings proxySettings, ProxySource.Destination destination) {
    // Null is persisted as host null and port -1 so that readProxySettings afterwards returns
    // null.
    if (proxySettings == null) { // unset
      proxySettings = new ProxySettings(null, -1, null, (String)null);
    }

    PreferencesTransaction tx = new PreferencesTransaction();

    tx.put(Proxy.HOST.key(destination), proxySettings.proxyHost);
    tx.putLong(Proxy.PORT.key(destination), proxySettings.proxyPort);
    tx.put(Proxy.USER.key(destination), proxySettings.proxyUser);
    tx.put(Proxy.PASSWORD.key(destination), proxySettings.proxyPassword);

    // Nothing is stored until the transaction is run against the preferences instance here.
    prefs().run(tx);
  }

  private static Preferences prefs() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }

  public String toString() {
    // Reads the preferences on each call, so the text shows the currently stored settings.
    return "PreferencesProxyProvider - " + destination + " - " + readProxySettings(destination);
  }
}
