package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Resolve bundle URLs to their local URLs.
 *
 */
public class BundleUrlResolver {

  /**
   * Resolve a bundle URL served by a Felix or Equinox bundle connection to its local URL.
   *
   * @param url
   * @return the local url for such bundle urls, parameter url otherwise
   */
  public static URL resolveBundleUrl(URL url) {
    if (url.getProtocol().startsWith("bundle")) {
      try {
        URLConnection connection = url.openConnection();
        // The connection classes are matched by name, so neither framework is needed at compile
        // time.
        if (connection != null && ("org.apache.felix.framework.URLHandlersBundleURLConnection".equals(connection.getClass().getName())
            || "org.eclipse.osgi.framework.internal.core.BundleURLConnection".equals(connection.getClass().getName())
            || "org.eclipse.osgi.storage.url.BundleURLConnection".equals(connection.getClass().getName()))) {
          return (URL)ReflectionUtil.invoke(connection, "getLocalURL");
        }
      } catch (Throwable t) {
        //ignore
      }
    }
    // Any failure, and any other connection type, leaves the URL unchanged.
    return url;
  }

}
