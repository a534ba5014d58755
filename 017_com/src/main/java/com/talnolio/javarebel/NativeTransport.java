package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Leaves the proxy choice to the JVM's own proxy selector (java.net.useSystemProxies and the
 * http.proxy* properties).
 */
public class NativeTransport extends ProxyingTransport {

  public NativeTransport() {
    super(null);
  }

  protected URLConnection openConnection(URL url) throws IOException {
    return url.openConnection();
  }
}
