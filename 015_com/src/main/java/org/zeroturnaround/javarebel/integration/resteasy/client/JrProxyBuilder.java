package org.zeroturnaround.javarebel.integration.resteasy.client;

/**
 * Internal interface, not part of public API.
 * Used to properly create ClientProxy instances.
 *
 */
public interface JrProxyBuilder {

  /**
   * Builds a fresh proxy for the class of proxy and copies its state into proxy.
   */
  void jrRebuild(JrClientProxy proxy);
}
