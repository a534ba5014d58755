/*
 * Picks an HTTP proxy for a URL from the http.proxyHost, http.proxyPort, http.nonProxyHosts,
 * http.proxyUser and http.proxyPassword system properties. It returns null when no host is set or
 * when the URL's host matches a non-proxy pattern.
 */
package com.talnolio.javarebel;

import java.net.URL;

public class SystemProxyResolver implements ProxyResolver
{
  public ProxySettings2 findProxy(URL url) {
    String proxyHost = System.getProperty("http.proxyHost");
    
    if (!shouldUseProxy(url.getHost(), proxyHost, System.getProperty("http.nonProxyHosts", "")))
    {
      return null;
    }
    
    if ((proxyHost == null) || ("".equals(proxyHost))) {
      return null;
    }
    int proxyPort;
    try {
      // A missing or unparsable port falls back to 80.
      proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
    } catch (Exception e) {
      proxyPort = 80;
    }
    
    return new ProxySettings2(proxyHost, proxyPort, System.getProperty("http.proxyUser"), System.getProperty("http.proxyPassword", "").toCharArray());
  }
  
  public static boolean shouldUseProxy(String host, String proxyHost, String nonProxyHosts)
  {
    if (proxyHost == null)
    {
      return false;
    }
    
    if ((nonProxyHosts == null) || (nonProxyHosts.length() == 0)) {
      return true;
    }
    // Patterns are separated by '|', and an empty list sends every host through the proxy.
    return !matchesHostPattern(nonProxyHosts.split("\\|"), host);
  }
  
  public static boolean matchesHostPattern(String[] nonProxyHosts, String host) {
    if ((nonProxyHosts == null) || (host == null)) {
      return false;
    }
    
    for (int i = 0; i < nonProxyHosts.length; i++) {
      String pattern = nonProxyHosts[i];
      if (pattern.equals("*")) {
        return true;
      }
      // Supported forms are "*" for any host, "*x*" for hosts containing x, "*x" for a suffix,
      // "x*" for a prefix, and otherwise exact equality. For example, "*.local" matches
      // "db.local".
      if (pattern.startsWith("*")) {
        if ((pattern.endsWith("*")) && (host.indexOf(pattern.substring(1, pattern.length() - 1)) != -1)) {
          return true;
        }
        if (host.endsWith(pattern.substring(1)))
          return true;
      } else if ((pattern.endsWith("*")) && (host.startsWith(pattern.substring(0, pattern.length() - 1))))
      {
        return true; }
      if (pattern.equals(host))
        return true;
    }
    return false;
  }
}
