package org.zeroturnaround.javarebel.integration.resteasy.client;

/**
 * Internal interface, not part of public API.
 * Here to get access to private ClientProxy fields.
 *
 */
public interface JrClientProxy {

  void jrSetBaseTarget(Object target);
  Object jrGetBaseTarget();

  void jrSetProxyBuilder(JrProxyBuilder builder);

  Object jrGetConfig();

  Class<?> getClazz();

  /**
   * Replaces this proxy's method map and target with those of v, keeping the same instance.
   */
  void jrImportState(JrClientProxy v);


}
