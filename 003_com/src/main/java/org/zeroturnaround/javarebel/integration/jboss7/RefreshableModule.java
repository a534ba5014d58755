/*
 * Loaders implement it to report monitoring support and pending changes.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

public interface RefreshableModule {

  boolean jrCanRefresh();

  boolean jrDoRefresh();


}
