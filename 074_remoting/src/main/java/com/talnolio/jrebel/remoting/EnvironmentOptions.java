package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.ProxySettings;

import java.net.URL;

/**
 * Facts about the IDE that hosts the remoting client: besides the IDE and license properties, the
 * proxy to reach a server through.
 */
public interface EnvironmentOptions extends org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions {

  /**
   * @return the proxy to reach the given server through, or null for a direct connection
   */
  ProxySettings getProxySettings(URL url);

  /**
   * @return the value, or null when the IDE does not know it
   */
  @Override
  default String getProperty(Property property) {
    return null;
  }
}
