package org.zeroturnaround.javarebel.integration.microprofile.restclient.jersey;

/**
 * Methods that should be added to RestClientModel class
 */
public interface JrRestClientModel {

  /**
   * Called by a restClientModel created by this interface to recreate itself
   */
  void jrReload();
  
}
