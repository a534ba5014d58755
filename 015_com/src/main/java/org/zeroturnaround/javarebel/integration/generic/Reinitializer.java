package org.zeroturnaround.javarebel.integration.generic;

/**
 * Can be implemented by an integration to provide object reinitialization support.
 */
public interface Reinitializer {
  /**
   * Invoked when a reinitialization of the object is needed.
   */
  public void jrReinitialize();
}
