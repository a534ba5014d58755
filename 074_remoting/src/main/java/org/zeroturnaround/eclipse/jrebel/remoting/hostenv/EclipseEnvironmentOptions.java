/*
 * Bridges the Eclipse proxy lookup to the remoting library's EnvironmentOptions, copying a URL's
 * proxy scheme, host, port and credentials into the remoting ProxySettings type.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.hostenv;

import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;

import java.net.URL;

import org.zeroturnaround.eclipse.proxy.EclipseProxyProvider;

public enum EclipseEnvironmentOptions implements EnvironmentOptions {

  instance;

  public static EclipseEnvironmentOptions getInstance() {
    return instance;
  }

  public ProxySettings getProxySettings(URL url) {
    org.zeroturnaround.eclipse.proxy.ProxySettings proxy = EclipseProxyProvider.getInstance().getProxySettings(url);
    // When no proxy is found for the URL, null is returned instead of settings.
    if (proxy != null) {
      return new ProxySettings(
        proxy.getSchema(),
        proxy.getHost(),
        proxy.getPort(),
        proxy.getUsername(),
        proxy.getPassword());
    } else {
      return null;
    }
  }

}
