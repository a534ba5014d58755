/*
 * Receives resource, JNDI resource and provider class names as a RESTEasy scan reports them.
 */
package org.zeroturnaround.javarebel.jaxrs;

public interface JrResteasyScannerListener {

  void addScannedJndiResourceClass(String jndiName, String resourceClassName);

  void addScannedResourceClass(String resourceClass);

  void addScannedProviderClass(String providerClass);
}
