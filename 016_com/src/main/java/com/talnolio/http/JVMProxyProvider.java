/*
 * Resolves a proxy for a URL from the standard http.* and https.* JVM system properties, rereading
 * them on every getProxyFor call so property changes take effect at once. getProxyFor builds both
 * settings sets and picks the https set only for https URLs that have an https host. It then
 * filters the host through the non-proxy list using the wildcard matcher arrayContains; a null
 * result means connect directly.
 */
package com.talnolio.http;

import java.net.URL;

/**
 * This provides proxy configuration from JVM system properties
 */
public class JVMProxyProvider implements ProxyProvider {

  private final static String PROXY_HOST = "http.proxyHost";
  private final static String PROXY_PORT = "http.proxyPort";
  private final static String PROXY_USER = "http.proxyUser";
  private final static String PROXY_PASSWORD = "http.proxyPassword";
  private final static String NON_PROXY_HOSTS = "http.nonProxyHosts";

  private final static String HTTPS_PROXY_HOST = "https.proxyHost";
  private final static String HTTPS_PROXY_PORT = "https.proxyPort";
  private final static String HTTPS_PROXY_USER = "https.proxyUser";
  private final static String HTTPS_PROXY_PASSWORD = "https.proxyPassword";
  private final static String HTTPS_NON_PROXY_HOSTS = "https.nonProxyHosts";


  public ProxySettings getProxyFor(URL url) {
    boolean isHttps = url.getProtocol().equals("https");

    ProxySettings httpSettings = readHttpSettings();
    ProxySettings httpsSettings = readHttpsSettings();

    // An https URL with no https.proxyHost falls back to the http settings, yet still uses
    // https.nonProxyHosts when that property is set, because the list below is chosen by protocol
    // alone.
    boolean useHttps = isHttps && isDefined(httpsSettings);
    String nonProxyHosts = System.getProperty(NON_PROXY_HOSTS, "");
    if (isHttps) {
      nonProxyHosts = System.getProperty(HTTPS_NON_PROXY_HOSTS, nonProxyHosts);
    }
    ProxySettings settingsToUse = (useHttps ? httpsSettings : httpSettings);
    if (!isDefined(settingsToUse)) {
      return null;
    }
    if (!shouldProxy(url.getHost(), nonProxyHosts)) {
      return null;
    }
    return settingsToUse;
  }

  private static boolean shouldProxy(String host, String nonProxyHostsString) {
    if (nonProxyHostsString.isEmpty()) {
      return true;
    }
    // The list is pipe-separated, e.g. "localhost|*.local"; an empty property means every host is
    // proxied.
    String[] nonProxyHosts = nonProxyHostsString.split("\\|");
    return !arrayContains(nonProxyHosts, host);
  }

  static boolean arrayContains(String[] array, String value) {
    if (array == null || value == null) {
      return false;
    }
    for (int i = 0; i < array.length; i++) {
      String s = array[i];
      // Patterns are case-sensitive: "*" matches all, "*mid*" any host containing mid, "*.local"
      // any host ending in .local, "10.*" any host starting with 10., and anything else only an
      // exact match; for host build.local the pattern *.local matches through the suffix rule.
      if (s.equals("*")
       || s.startsWith("*") && s.endsWith("*") && value.indexOf(s.substring(1, s.length() - 1)) != -1
       || s.startsWith("*") && value.endsWith(s.substring(1))
       || s.endsWith("*") && value.startsWith(s.substring(0, s.length() - 1))
       || s.equals(value)
          ) {
        return true;
      }
    }
    return false;
  }

  private boolean isDefined(ProxySettings settings) {
    return settings.proxyHost != null && !settings.proxyHost.isEmpty();
  }


  private ProxySettings readHttpsSettings() {
    String proxyHost = System.getProperty(HTTPS_PROXY_HOST);
    String proxyPort = System.getProperty(HTTPS_PROXY_PORT, String.valueOf(443));
    String proxyUser = System.getProperty(HTTPS_PROXY_USER);
    String proxyPassword = System.getProperty(HTTPS_PROXY_PASSWORD);

    return new ProxySettings(proxyHost, parsePort(proxyPort, 443), proxyUser, proxyPassword);
  }

  private ProxySettings readHttpSettings() {
    String proxyHost = System.getProperty(PROXY_HOST);
    String proxyPort = System.getProperty(PROXY_PORT, String.valueOf(80));
    String proxyUser = System.getProperty(PROXY_USER);
    String proxyPassword = System.getProperty(PROXY_PASSWORD);

    return new ProxySettings(proxyHost, parsePort(proxyPort, 80), proxyUser, proxyPassword);
  }

  /**
   * Trims before parsing; a non-numeric value such as "abc" yields defaultPort (80 or 443) instead
   * of throwing.
   */
  private int parsePort(String port, int defaultPort) {
    try {
      return Integer.parseInt(port.trim());
    } catch (NumberFormatException e) {
      return defaultPort;
    }
  }
}
