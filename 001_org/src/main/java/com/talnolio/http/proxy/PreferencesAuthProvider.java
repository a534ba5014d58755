package com.talnolio.http.proxy;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.net.PasswordAuthentication;

import org.apache.http.HttpHost;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

/**
 * Keeps proxy credentials that a proxy accepted in the preferences, per proxy host and port, and
 * drops them when the proxy refuses them.
 */
public class PreferencesAuthProvider implements ProxyAuthProvider, ProxyAuthStorage {

  public PasswordAuthentication getAuthenticationFor(HttpHost host) {
    PreferencesSnapshot snapshot = prefs().snapshot();
    String user = snapshot.get(key(host, "proxyUser"));
    if (user == null) {
      return null;
    }
    String password = snapshot.get(key(host, "proxyPassword"), "");
    return new PasswordAuthentication(user, password.toCharArray());
  }

  public void authSucceeded(HttpHost host, PasswordAuthentication auth) {
    PreferencesTransaction tx = new PreferencesTransaction();
    tx.put(key(host, "proxyUser"), auth.getUserName());
    tx.put(key(host, "proxyPassword"), new String(auth.getPassword()));
    prefs().run(tx);
  }

  public void authFailed(HttpHost host) {
    PreferencesTransaction tx = new PreferencesTransaction();
    tx.remove(key(host, "proxyUser"));
    tx.remove(key(host, "proxyPassword"));
    prefs().run(tx);
  }

  /**
   * For example "http.proxy.example.com:8080.proxyUser".
   */
  private static String key(HttpHost host, String name) {
    return "http.proxy." + host.getHostName() + ":" + host.getPort() + "." + name;
  }

  private static Preferences prefs() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }
}
