package org.zeroturnaround.jrebel.core.jersey2;

/**
 * Registered callback to be invoked by ServletContainerInitializer implementation.
 *
 */
public interface JrJerseyReloadCallback {

  public void jrBeforeRequest();

}
