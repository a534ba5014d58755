package org.zeroturnaround.jrebel.core.weld;

/**
 * Test for classes discovered by the weld during classpath scanning
 */
public interface JrScanningPredicate {
  /**
   * Takes Object, so implementations check the runtime type before casting.
   */
  public boolean test(Object o);
}
