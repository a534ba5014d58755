/*
 * Names the JVM system property keys for HTTP proxy configuration and declares getProxyFor, which
 * maps a URL to its proxy settings; JVMProxyProvider reads these keys.
 */
package org.zeroturnaround.http;

import java.net.URL;

public interface ProxyProvider {

  public static final String PROXY_HOST = "http.proxyHost";

  public static final String PROXY_PORT = "http.proxyPort";

  public static final String PROXY_USER = "http.proxyUser";

  public static final String PROXY_PASSWORD = "http.proxyPassword";

  /** http.nonProxyHosts=xxx|*.bar|192.168.*  */
  public static final String NON_PROXY_HOSTS = "http.nonProxyHosts";

  public static final String PREFERRED_PROXY_TYPE = "http.preferredProxyType";

  /**
   * @return null if not using proxy
   */
  ProxySettings getProxyFor(URL url);

}
