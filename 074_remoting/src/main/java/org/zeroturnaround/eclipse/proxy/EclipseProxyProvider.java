package org.zeroturnaround.eclipse.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The proxy for a URL, as the workbench's network settings give it: Eclipse installs its proxy
 * settings as the JVM's default proxy selector.
 */
public final class EclipseProxyProvider {

  private static final EclipseProxyProvider instance = new EclipseProxyProvider();

  public static EclipseProxyProvider getInstance() {
    return instance;
  }

  /** The first HTTP proxy for the URL; null for a direct connection. */
  public ProxySettings getProxySettings(URL url) {
    try {
      for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
        if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
          InetSocketAddress address = (InetSocketAddress) proxy.address();
          return new ProxySettings("http", address.getHostString(), address.getPort(), null, null);
        }
      }
    } catch (URISyntaxException e) {
      // not a URI: no proxy
    }
    return null;
  }
}
