package org.zeroturnaround.javarebel.integration.generic;

/**
 * Generic callback object for factory methods
 */
public interface Factory {
  /**
   * Creates an object
   * @return newly created object
   */
  public Object create() throws Throwable;
}
