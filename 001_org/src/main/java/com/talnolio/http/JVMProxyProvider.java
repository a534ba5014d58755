/*
 * Picks a proxy and its credentials from the standard JVM proxy system properties. The http and
 * https settings are read once, when the instance is built, so later changes to host, port, user
 * or password are not seen. The non-proxy host lists, by contrast, are read on every getProxyFor
 * call. An https URL uses the https settings when they exist and falls back to the http ones; any
 * other scheme uses the http settings.
 */
package com.talnolio.http;

import org.zeroturnaround.http.ProxySettings;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.http.HttpHost;

/**
 * JVMProxyProvider reads settings from JVM system setting, including
 * http.proxyUser,
 * http.proxyPassword,
 * https.proxyUser,
 * https.proxyPassword.
 *
 */
public class JVMProxyProvider implements ProxyProvider {


  private static final String PROXY_HOST = "http.proxyHost";
  private static final String PROXY_PORT = "http.proxyPort";
  private static final String PROXY_USER = "http.proxyUser";
  private static final String PROXY_PASSWORD = "http.proxyPassword";
  private static final String NON_PROXY_HOSTS = "http.nonProxyHosts";
  private static final String HTTPS_PROXY_HOST = "https.proxyHost";
  private static final String HTTPS_PROXY_PORT = "https.proxyPort";
  private static final String HTTPS_PROXY_USER = "https.proxyUser";
  private static final String HTTPS_PROXY_PASSWORD = "https.proxyPassword";
  private static final String HTTPS_NON_PROXY_HOSTS = "https.nonProxyHosts";


  private final ProxySettings httpSettings = readHttpSettings();
  private final ProxySettings httpsSettings = readHttpsSettings();


  public HttpHost getProxyFor(URI url) {
    boolean isHttps = "https".equals(url.getScheme());
    boolean useHttps = isHttps && httpsSettings != null;

    // For https, the https list replaces the http one only when it is set; with only
    // http.nonProxyHosts=localhost, an https call to localhost still goes direct.
    String nonProxyHosts = System.getProperty(NON_PROXY_HOSTS, "");
    if (isHttps) {
      nonProxyHosts = System.getProperty(HTTPS_NON_PROXY_HOSTS, nonProxyHosts);
    }

    ProxySettings settingsToUse = useHttps ? httpsSettings : httpSettings;

    if (settingsToUse == null)
      return null;


    // Only the URL host is compared against the patterns, never its port.
    if (!shouldProxy(url.getHost(), nonProxyHosts))
      return null;


    return new HttpHost(settingsToUse.proxyHost, settingsToUse.proxyPort);
  }

  /**
   * Matching is left to ProxySettings.matches. The http settings are checked first, so if both
   * sets match the same host the http credentials are returned.
   */
  public PasswordAuthentication getAuthenticationFor(HttpHost host) {
    // first http
    PasswordAuthentication auth = getMatchingAuth(httpSettings, host);

    if (auth == null) {
      auth = getMatchingAuth(httpsSettings, host);
    }

    return auth;
  }

  private PasswordAuthentication getMatchingAuth(ProxySettings settings, HttpHost host) {
    if (settings != null) {
      if (settings.matches(host)) {
        return settings.getAuthentication();
      }
    }
    return null;
  }

  private static boolean shouldProxy(String host, String nonProxyHostsPipeSeparated) {
    if (nonProxyHostsPipeSeparated.isEmpty()) {
      return true;
    }
    // split takes a regex, so the pipe is escaped; localhost|*.internal gives two patterns.
    String[] nonProxyHosts = nonProxyHostsPipeSeparated.split("\\|");
    return !arrayContains(nonProxyHosts, host);
  }


  /**
   * Matching is case-sensitive, and a pattern may carry a star at the start, the end or both:
   * *.internal matches db.internal, build* matches build01, *cache* matches mycache1, and a lone *
   * matches any host. Null input gives false.
   */
  static boolean arrayContains(String[] patterns, String testString) {
    if (patterns == null || testString == null) {
      return false;
    }
    for (String pattern : patterns) {
      if (pattern.equals("*")) { // wildcard
        return true;
      } else if ( //wildcard at two sides
          pattern.startsWith("*") && pattern.endsWith("*")
              && testString.contains(pattern.substring(1, pattern.length() - 1))) {
        return true;
      } else if ( //wildcard at start
          pattern.startsWith("*")
              && testString.endsWith(pattern.substring(1))) {
        return true;
      } else if ( //wildcard at end
          pattern.endsWith("*")
              && testString.startsWith(pattern.substring(0, pattern.length() - 1))) {
        return true;
      } else if (pattern.equals(testString)) {
        return true;
      }

    }
    return false;
  }


  private ProxySettings readHttpsSettings() {
    String proxyHost = System.getProperty(HTTPS_PROXY_HOST);
    // A missing or empty host turns off https proxying. The port defaults to 443 and the password
    // to empty, while the user may stay null.
    if (proxyHost == null || proxyHost.isEmpty()) {
      return null;
    }

    String proxyPort = System.getProperty(HTTPS_PROXY_PORT, String.valueOf(443));
    String proxyUser = System.getProperty(HTTPS_PROXY_USER);
    String proxyPassword = System.getProperty(HTTPS_PROXY_PASSWORD, "");

    return new ProxySettings(proxyHost, parsePort(proxyPort, 443), proxyUser, proxyPassword);
  }

  private ProxySettings readHttpSettings() {
    String proxyHost = System.getProperty(PROXY_HOST);
    if (proxyHost == null || proxyHost.isEmpty()) {
      return null;
    }

    String proxyPort = System.getProperty(PROXY_PORT, String.valueOf(80));
    String proxyUser = System.getProperty(PROXY_USER);
    String proxyPassword = System.getProperty(PROXY_PASSWORD, "");

    return new ProxySettings(proxyHost, parsePort(proxyPort, 80), proxyUser, proxyPassword);
  }

  /**
   * The value is trimmed before parsing; a non-numeric value such as 80a falls back to the default
   * port.
   */
  private int parsePort(String port, int defPort) {
    try {
      return Integer.parseInt(port.trim());
    } catch (NumberFormatException e) {
      return defPort;
    }
  }

  public String toString() {
    return "JVMProxyProvider - HTTP:" + httpSettings + ", HTTPS:" + httpsSettings;
  }

}
