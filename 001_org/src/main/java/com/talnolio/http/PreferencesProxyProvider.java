/*
 * Reads and writes a fixed proxy host and port for one destination in the preferences store under
 * the preferred meta-data directory. Keys are formed by putting the destination's metrics name
 * into the Proxy templates. The same proxy is returned for every URL, and no credentials are ever
 * supplied.
 */
package com.talnolio.http;

import com.talnolio.http.proxy.ProxySource.Destination;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.http.HttpHost;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class PreferencesProxyProvider implements ProxyProvider {
  private final Destination destination;

  public PreferencesProxyProvider(Destination destination) {
    this.destination = destination;
  }

  @Override
  public HttpHost getProxyFor(URI url) {
    return readProxySettings(destination);
  }

  @Override
  public PasswordAuthentication getAuthenticationFor(HttpHost host) {
    return null;
  }

  //
  // Proxy setting handling
  //

  private static HttpHost readProxySettings(final Destination destination) {
    final PreferencesSnapshot snapshot = prefs().snapshot();
    String proxyHost = snapshot.get(Proxy.HOST.key(destination));
    // A missing port reads as -1. Both host and port must be set, otherwise no proxy is used.
    int proxyPort = (int) snapshot.getLong(Proxy.PORT.key(destination), -1);
    if (proxyHost != null && proxyPort != -1) {
      return new HttpHost(proxyHost, proxyPort);
    }
    return null;
  }

  /**
   * Passing null removes the host and port keys. In both cases the old per-destination user and
   * password keys are removed in the same transaction, which run then applies once.
   */
  public static void saveProxySettings(HttpHost proxySettings, final Destination destination) {
    final PreferencesTransaction tx = new PreferencesTransaction();
    if (proxySettings != null) {
      tx.put(Proxy.HOST.key(destination), proxySettings.getHostName());
      tx.putLong(Proxy.PORT.key(destination), proxySettings.getPort());
    } else {
      tx.remove(Proxy.HOST.key(destination));
      tx.remove(Proxy.PORT.key(destination));
    }
    // clear old obsolete proxy stuff
    tx.remove(String.format("http.%s.proxyUser", destination.metricsName));
    tx.remove(String.format("http.%s.proxyPassword", destination.metricsName));
    prefs().run(tx);
  }

  private enum Proxy {
    // destination-specific
    HOST("http.%s.proxyHost"),
    PORT("http.%s.proxyPort");


    private String template;

    private Proxy(String template) {
      this.template = template;
    }

    /**
     * With a metrics name of x, HOST yields http.x.proxyHost.
     */
    String key(Destination destination) {
      return String.format(template, destination.metricsName);
    }
  }

  private static Preferences prefs() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }

  public String toString() {
    return "PreferencesProxyProvider - " + destination + " : " + readProxySettings(destination);
  }
}
