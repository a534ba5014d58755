/*
 * Declares the two lookups that the bytecode processors add to loaders and that
 * SapClassResourceSourceImpl forwards to.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.Resource;

public interface SapResourceSource {

  public Resource getRebelLocalResource(String resourcePath);
  public Resource[] getRebelLocalResources(String resourcePath);
  
}
