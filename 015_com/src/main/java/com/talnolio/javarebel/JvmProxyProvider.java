/*
 * Implements ProxyProvider from the standard http.* and https.* proxy system properties. Proxy
 * host, port and credentials are read once per instance into two ProxySettings, each null when
 * unconfigured, while the non-proxy host lists are reread on every getProxy call. getProxy picks
 * the HTTPS settings for https URIs when they exist, otherwise the HTTP ones, and returns null to
 * mean a direct connection. getPasswordAuthentication returns credentials from whichever
 * configured settings match the given host.
 */
package com.talnolio.javarebel;

import java.net.PasswordAuthentication;
import java.net.URI;

/**
 * Reads proxy settings from Java system properties.
 */
public class JvmProxyProvider implements ProxyProvider {
  private final static String httpProxyHost = "http.proxyHost";
  private final static String httpProxyPort = "http.proxyPort";
  private final static String httpProxyUser = "http.proxyUser";
  private final static String httpProxyPassword = "http.proxyPassword";
  private final static String httpNonProxyHosts = "http.nonProxyHosts";
  private final static String httpsProxyHost = "https.proxyHost";
  private final static String httpsProxyPort = "https.proxyPort";
  private final static String httpsProxyUser = "https.proxyUser";
  private final static String httpsProxyPassword = "https.proxyPassword";
  private final static String httpsNonProxyHosts = "https.nonProxyHosts";

  /**
   * Built in declaration order during construction; property changes made after the instance
   * exists are not seen.
   */
  private final ProxySettings httpProxy = createHttpProxy();
  private final ProxySettings httpsProxy = createHttpsProxy();

  @Override
  public com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost getProxy(URI uri) {
    // The comparison is case-sensitive, and a URI with no scheme counts as plain HTTP.
    boolean sslConnection = "https".equals(uri.getScheme());
    boolean useHttpsProxy = sslConnection && httpsProxy != null;

    // For https URIs, https.nonProxyHosts is used when set, else http.nonProxyHosts, else an empty
    // list meaning no exclusions.
    String hosts = System.getProperty(httpNonProxyHosts, "");
    if (sslConnection) {
      hosts = System.getProperty(httpsNonProxyHosts, hosts);
    }

    // An https URI with no HTTPS proxy configured falls back to the HTTP proxy; only when that is
    // also null is the connection direct.
    ProxySettings proxy = useHttpsProxy ? httpsProxy : httpProxy;
    if (proxy == null) {
      return null;
    }

    // isNonProxyHost is true when the host matches none of the patterns, so a match ends here with
    // null. Example: hosts "localhost|*.internal", host "db.internal" matches the suffix pattern,
    // so no proxy is used.
    if (!isNonProxyHost(uri.getHost(), hosts)) {
      return null;
    }

    return new com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost(proxy.host, proxy.port);
  }

  @Override
  public PasswordAuthentication getPasswordAuthentication(com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host) {
    // HTTP settings are tried before HTTPS, so if both match the host the HTTP credentials are
    // returned.
    PasswordAuthentication credentials = findAuthentication(httpProxy, host);
    if (credentials == null) {
      credentials = findAuthentication(httpsProxy, host);
    }
    return credentials;
  }

  private PasswordAuthentication findAuthentication(ProxySettings proxy, com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host) {
    if (proxy != null && proxy.matches(host)) {
      return proxy.getPasswordAuthentication();
    }
    return null;
  }

  /**
   * An empty list sends every host through the proxy; otherwise the list is split on '|' into
   * patterns.
   */
  private static boolean isNonProxyHost(String host, String hosts) {
    if (hosts.isEmpty()) {
      return true;
    }
    return !matchesHost(hosts.split("\\|"), host);
  }

  static boolean matchesHost(String[] hosts, String host) {
    if (hosts == null || host == null) {
      return false;
    }

    for (String h : hosts) {
      if (h.equals("*")) {
        return true;
      } else if (h.startsWith("*") && h.endsWith("*") && host.contains(h.substring(1, h.length() - 1))) {
        return true;
      } else if (h.startsWith("*") && host.endsWith(h.substring(1))) {
        return true;
      } else if (h.endsWith("*") && host.startsWith(h.substring(0, h.length() - 1))) {
        return true;
      } else if (h.equals(host)) {
        return true;
      }
    }

    return false;
  }

  private ProxySettings createHttpsProxy() {
    String host = System.getProperty(httpsProxyHost);
    if (host == null || host.isEmpty()) {
      return null;
    }
    // A missing port becomes 443 here and 80 for HTTP; a non-numeric value such as "abc" also
    // falls back to that default, while spaces around a number are trimmed.
    int port = parsePort(System.getProperty(httpsProxyPort, String.valueOf(443)), 443);
    String user = System.getProperty(httpsProxyUser);
    // The user may stay null, but a missing password becomes an empty string.
    String password = System.getProperty(httpsProxyPassword, "");
    return new ProxySettings(host, port, user, password);
  }

  private ProxySettings createHttpProxy() {
    String host = System.getProperty(httpProxyHost);
    if (host == null || host.isEmpty()) {
      return null;
    }
    int port = parsePort(System.getProperty(httpProxyPort, String.valueOf(80)), 80);
    String user = System.getProperty(httpProxyUser);
    String password = System.getProperty(httpProxyPassword, "");
    return new ProxySettings(host, port, user, password);
  }

  private int parsePort(String port, int defaultPort) {
    try {
      return Integer.parseInt(port.trim());
    } catch (NumberFormatException e) {
      return defaultPort;
    }
  }

  @Override
  public String toString() {
    return "JVMProxyProvider - HTTP:" + httpProxy + ", HTTPS:" + httpsProxy;
  }
}
