package org.zeroturnaround.jrebel.websphere;

/**
 * Access to internal fields of WAS's WebApp implementation.
 */
public interface JrWebAppImpl {

  /**
   * Typed as Object, so callers must cast the deployed module themselves.
   */
  Object jrGetDeployedModule();
}
