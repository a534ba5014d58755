/*
 * Refresh contract that patched module class loaders implement by delegating to refreshable
 * resource loaders.
 */
package org.zeroturnaround.javarebel.integration.jboss;

public interface RefreshableModule {

  boolean jrCanRefresh();

  void jrFinishRefresh();

  boolean jrDoRefresh();

}
