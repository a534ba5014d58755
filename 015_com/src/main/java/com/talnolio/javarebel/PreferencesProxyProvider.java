/*
 * Stores and loads a proxy host and port for each ProxyScheme, in the preferences kept under the
 * metadata directory. getProxy ignores the target URI and reads a fresh snapshot on every call, so
 * a later saveProxy is seen without rebuilding the provider. saveProxy writes both keys, or
 * removes both when given null, in one transaction. That transaction also always clears the
 * scheme's stored proxy user and password. No credentials are ever supplied, because
 * getPasswordAuthentication returns null.
 */
package com.talnolio.javarebel;

import java.net.PasswordAuthentication;
import java.net.URI;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

/**
 * Reads proxy settings using preferences.
 */
public class PreferencesProxyProvider implements ProxyProvider {

  private final ProxyScheme config;

  public PreferencesProxyProvider(ProxyScheme config) {
    this.config = config;
  }

  @Override
  public HttpHost getProxy(URI url) {
    return PreferencesProxyProvider.readProxy(config);
  }

  @Override
  public PasswordAuthentication getPasswordAuthentication(HttpHost proxy) {
    return null;
  }

  private static HttpHost readProxy(ProxyScheme cfg) {
    Preferences prefs = getPreferences();
    PreferencesSnapshot snapshot = prefs.snapshot();
    String host = snapshot.get(ProxyPreferenceKey.HOST.keyFor(cfg));
    // A missing port key yields the default -1.
    int port = (int) snapshot.getLong(ProxyPreferenceKey.PORT.keyFor(cfg), -1);
    // Only a pair with a host and a port gives a proxy: a stored host without a port still returns
    // null.
    if (host == null || port == (long) -1) {
      return null;
    }
    return new HttpHost(host, port);
  }

  public static void saveProxy(HttpHost proxy, ProxyScheme config) {
    PreferencesTransaction pt = new PreferencesTransaction();
    if (proxy != null) {
      pt.put(ProxyPreferenceKey.HOST.keyFor(config), proxy.getHostName());
      pt.putLong(ProxyPreferenceKey.PORT.keyFor(config), proxy.getPort());
    } else {
      pt.remove(ProxyPreferenceKey.HOST.keyFor(config));
      pt.remove(ProxyPreferenceKey.PORT.keyFor(config));
    }

    /* Clean up stored proxy user and password */
    pt.remove(String.format("http.%s.proxyUser", config.protocol));
    // The key is built from config.protocol, so protocol p maps to "http.p.proxyPassword".
    pt.remove(String.format("http.%s.proxyPassword", config.protocol));

    getPreferences().run(pt);
  }

  private static Preferences getPreferences() {
    return PreferencesFactory.getInstance(MetadataDirectory.getMetadataDir());
  }

  @Override
  public String toString() {
    // Reads the preferences again, so the output shows the stored proxy at the time of the call.
    return "PreferencesProxyProvider - " + config + " : " + PreferencesProxyProvider.readProxy(config);
  }

}
