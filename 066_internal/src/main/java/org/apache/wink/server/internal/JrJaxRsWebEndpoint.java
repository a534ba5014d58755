package org.apache.wink.server.internal;

import java.net.URL;
import java.util.Collection;

/**
 * Added to the Wink/Liberty JaxRsWebEndpointImpl by JaxRsWebEndpointImplCBP, so that WinkEndpoint
 * and the patched IBMRestServlet can reach the application and rescan it.
 */
public interface JrJaxRsWebEndpoint {

  ClassLoader jrGetAppContextClassLoader();

  Collection<URL> jrGetModuleRoots();

  String jrGetAppClassName();

  /**
   * Tells whether the endpoint was rescanned since the last call; reading clears the flag.
   */
  boolean isReloaded();

  void jrRescan();
}
