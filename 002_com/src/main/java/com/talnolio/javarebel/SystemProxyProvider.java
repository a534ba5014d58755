package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;

import java.net.PasswordAuthentication;
import java.net.URI;

/**
 * Proxy from the JVM system properties (http.proxyHost, https.proxyHost and their port, user,
 * password and nonProxyHosts companions). The properties are read again on every call.
 */
public class SystemProxyProvider implements UriConnectionFactory {

  @Override
  public HttpHost connect(URI uri) {
    boolean https = "https".equals(uri.getScheme());
    // https.* settings win only for https URIs and only when https.proxyHost is set.
    String prefix = https && isDefined(System.getProperty("https.proxyHost")) ? "https" : "http";
    String host = System.getProperty(prefix + ".proxyHost");
    if (!isDefined(host)) {
      return null;
    }
    String nonProxyHosts = System.getProperty("http.nonProxyHosts", "");
    if (https) {
      // https.nonProxyHosts replaces, not extends, http.nonProxyHosts when it is set.
      nonProxyHosts = System.getProperty("https.nonProxyHosts", nonProxyHosts);
    }
    if (matchesAny(nonProxyHosts, uri.getHost())) {
      return null;
    }
    int defaultPort = "https".equals(prefix) ? 443 : 80;
    return new HttpHost(host, parsePort(System.getProperty(prefix + ".proxyPort"), defaultPort));
  }

  @Override
  public PasswordAuthentication requestCredentials(HttpHost proxy) {
    // Credentials are offered only for the proxy host that the same properties name.
    for (String prefix : new String[] {"https", "http"}) {
      String user = System.getProperty(prefix + ".proxyUser");
      if (proxy.getHostName().equals(System.getProperty(prefix + ".proxyHost")) && isDefined(user)) {
        return new PasswordAuthentication(user, System.getProperty(prefix + ".proxyPassword", "").toCharArray());
      }
    }
    return null;
  }

  private static boolean isDefined(String value) {
    return value != null && !value.isEmpty();
  }

  /**
   * Entries are separated by "|" and may start or end with "*".
   */
  private static boolean matchesAny(String patterns, String host) {
    if (patterns.isEmpty() || host == null) {
      return false;
    }
    for (String p : patterns.split("\\|")) {
      if (p.equals("*") || p.equals(host)
          || p.startsWith("*") && p.endsWith("*") && p.length() > 1 && host.contains(p.substring(1, p.length() - 1))
          || p.startsWith("*") && host.endsWith(p.substring(1))
          || p.endsWith("*") && host.startsWith(p.substring(0, p.length() - 1))) {
        return true;
      }
    }
    return false;
  }

  /**
   * A port that is not a number falls back to the scheme default.
   */
  private static int parsePort(String port, int defaultPort) {
    try {
      return port == null ? defaultPort : Integer.parseInt(port.trim());
    } catch (NumberFormatException e) {
      return defaultPort;
    }
  }

  @Override
  public String toString() {
    return "SystemProxyProvider";
  }
}
