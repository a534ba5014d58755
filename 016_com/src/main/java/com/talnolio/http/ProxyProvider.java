package com.talnolio.http;

import java.net.URL;

/**
 * A null result means a direct connection to the route planner, and "not configured" to
 * ProxySelector.
 */
public interface ProxyProvider {

  /**
   * Return proxy configuration for this URL or NULL if no proxy
   */
  ProxySettings getProxyFor(URL url);
}
