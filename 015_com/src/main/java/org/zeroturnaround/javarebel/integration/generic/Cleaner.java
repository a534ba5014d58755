package org.zeroturnaround.javarebel.integration.generic;

/**
 * Can be implemented by an integration to clean up
 * its internal state.
 */
public interface Cleaner {
  /**
   * Cleans up the internal state of the integration.
   */
  public void jrClean();
}
