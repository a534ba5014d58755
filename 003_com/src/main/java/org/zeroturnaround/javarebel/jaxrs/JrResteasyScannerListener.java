package org.zeroturnaround.javarebel.jaxrs;

/**
 * Custom metadata listener. This listener will be notified about resource and provider classes.
 */
public interface JrResteasyScannerListener {

  /**
   * Receives a class name as a string, not a loaded class.
   */
  public void addScannedResourceClass(String clazz);

  public void addScannedProviderClass(String clazz);

}
