/*
 * Picks an HTTP proxy for a URL from the standard http.proxyHost, http.proxyPort,
 * http.nonProxyHosts, http.proxyUser and http.proxyPassword system properties, returning null when
 * no proxy applies.
 */
package com.talnolio.javarebel;

import java.net.URL;

public class DefaultProxySelector implements ProxySelector2 {

  public ProxyConfig select(URL url) {

    String proxyHost = System.getProperty("http.proxyHost");

    // isProxyBypassed returns true only when a proxy host is set and the URL's host is not in the
    // bar-separated non-proxy list, so null comes back for listed hosts and when no proxy host is
    // configured.
    if (!isProxyBypassed(
      url.getHost(),
      proxyHost,
      System.getProperty("http.nonProxyHosts", ""))) {

      return null;
    }

    if (proxyHost != null && !"".equals(proxyHost)) {
      int proxyPort = 80;
      try {
        proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
      } catch (Exception e) {
        // fall back to the default port
      }
      final String proxyUser = System.getProperty("http.proxyUser");
      final char[] proxyPassword = System.getProperty("http.proxyPassword", "").toCharArray();
      return new ProxyConfig(proxyHost, proxyPort, proxyUser, proxyPassword);
    }

    return null;
  }

  public static boolean isProxyBypassed(String host, String proxyHost, String proxyBypass) {
    if (proxyHost == null) {
      return false;
    }
    String[] list = proxyBypass == null || proxyBypass.length() == 0 ? null : proxyBypass.split("\\|");
    return !matchesHost(list, host);
  }

  public static boolean matchesHost(String[] hosts, String host) {
    if ((hosts == null) || (host == null)) {
      return false;
    }
    for (int i = 0; i < hosts.length; ++i) {
      final String h = hosts[i];
      // Patterns: '*' matches any host; '*mid*' matches hosts containing mid; '*.local' matches by
      // suffix; 'intra*' matches by prefix; anything else must equal the host exactly. For
      // example, host 'db.intra.local' matches '*.local' but not 'intra*'.
      if (h.equals("*") ||
        (h.startsWith("*") && h.endsWith("*") && host.indexOf(h.substring(1, h.length() - 1)) != -1) ||
        (h.startsWith("*") && host.endsWith(h.substring(1))) ||
        (h.endsWith("*") && host.startsWith(h.substring(0, h.length() - 1))) ||
        h.equals(host)) {
        return true;
      }
    }
    return false;
  }
}
