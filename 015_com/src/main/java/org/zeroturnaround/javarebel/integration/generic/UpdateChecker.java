package org.zeroturnaround.javarebel.integration.generic;

/**
 * Reports whether an update happened; implementations decide what counts as one.
 */
public interface UpdateChecker {
  /**
   * @return true if an update happened
   */
  public boolean updated();
}
