/*
 * Picks proxy settings for a URL from JVM system properties. getProxyFor reads both the http.* and
 * https.* groups and uses the https group only for an https URL whose https.proxyHost is
 * non-blank; otherwise it falls back to the http group. It returns null when the chosen host is
 * missing or the URL's host matches the matching nonProxyHosts list.
 */
package org.zeroturnaround.http;

import java.net.URL;

/**
 * Wrapper for reading/interpreting proxy settings from system properties.
 */
public class JVMProxyProvider implements ProxyProvider {

  public static final String HTTPS_PROXY_HOST = "https.proxyHost";
  public static final String HTTPS_PROXY_PORT = "https.proxyPort";
  public static final String HTTPS_PROXY_USER = "https.proxyUser";
  public static final String HTTPS_PROXY_PASSWORD = "https.proxyPassword";
  public static final String HTTPS_NON_PROXY_HOSTS = "https.nonProxyHosts";

  @Override
  public ProxySettings getProxyFor(URL url) {
    boolean isHttps = url.getProtocol().equals("https");
    ProxySettings httpSettings = readHttpSettings();
    ProxySettings httpsSettings = readHttpsSettings();

    boolean useHttps = isHttps && isDefined(httpsSettings);
    
    String nonProxyHosts = System.getProperty(
        useHttps ? HTTPS_NON_PROXY_HOSTS : NON_PROXY_HOSTS, "");
    
    ProxySettings settingsToUse = (useHttps ? httpsSettings : httpSettings);
    
    // Only the http group needs this check, because when useHttps is true its host is already
    // known to be non-blank.
    if (!useHttps && !isDefined(httpSettings)) {
      return null;
    }

    if (!shouldProxy(url.getHost(), settingsToUse.proxyHost, nonProxyHosts)) {
      return null;
    }

    return settingsToUse;
  }

  public static boolean shouldProxy(String host, String proxyHost, String nonProxyHostsString) {
    if (proxyHost == null) {
			return false;
		}
		
    if ((nonProxyHostsString != null) && (nonProxyHostsString.length() != 0)) {
      // The list is pipe-separated. Example: "localhost|*.internal" with host "db.internal"
      // matches the second entry, so this returns false and getProxyFor returns null.
      String[] excludedHosts = nonProxyHostsString.split("\\|");
      return !arrayContains(excludedHosts, host);
    }

    return true;
  }

  public static boolean arrayContains(String[] array, String value) {
    if (array == null || value == null) {
			return false;
		}

    for (int i = 0; i < array.length; i++) {
      String pattern = array[i];
      // Pattern rules: "*" matches any host, "*x*" a host containing x, "*x" a suffix, "x*" a
      // prefix, and anything else only the exact, case-sensitive host.
      if (pattern.equals("*") || (pattern.startsWith("*") && pattern.endsWith("*") &&
                                  value.indexOf(pattern.substring(1, pattern.length() - 1)) != -1) ||
                                 (pattern.startsWith("*") && value.endsWith(pattern.substring(1))) ||
                                 (pattern.endsWith("*") && value.startsWith(pattern.substring(0, pattern.length() - 1))) ||
                                 pattern.equals(value)) {
        return true;
      }
    }
    return false;
  }

  private boolean isDefined(ProxySettings settings) {
    // A whitespace-only host counts as undefined here.
    return settings.proxyHost != null && !settings.proxyHost.trim().isEmpty();
  }

  private ProxySettings readHttpsSettings() {
    String proxyHost = System.getProperty(HTTPS_PROXY_HOST);
    String proxyPort = System.getProperty(HTTPS_PROXY_PORT, "443");
    String proxyUser = System.getProperty(HTTPS_PROXY_USER);
    String proxyPassword = System.getProperty(HTTPS_PROXY_PASSWORD);
    return new ProxySettings(proxyHost, parsePort(proxyPort, 443), proxyUser, proxyPassword);
  }  
  
  private ProxySettings readHttpSettings() {
    String proxyHost = System.getProperty(PROXY_HOST);
    String proxyPort = System.getProperty(PROXY_PORT, "80");
    String proxyUser = System.getProperty(PROXY_USER);
    String proxyPassword = System.getProperty(PROXY_PASSWORD);
    return new ProxySettings(proxyHost, parsePort(proxyPort, 80), proxyUser, proxyPassword);
  }

  /**
   * A non-numeric port value such as "abc" falls back to the given default, 443 for https or 80
   * for http.
   */
  private int parsePort(String port, int defaultPort) {
    try {
      return Integer.parseInt(port);
    } catch (Exception e) {
      return defaultPort;
    }
  }
  
}
