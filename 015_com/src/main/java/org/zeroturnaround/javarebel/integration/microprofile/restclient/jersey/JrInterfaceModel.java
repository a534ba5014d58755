package org.zeroturnaround.javarebel.integration.microprofile.restclient.jersey;

/**
 * Methods that should be added to InterfaceModel class
 */
public interface JrInterfaceModel {

  /**
   * Called by a model created by this interface to recreate itself
   *
   * @return new model
   */
  JrInterfaceModel jrRecreate();
}
