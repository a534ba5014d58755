/*
 * Adapts a loader that implements SapResourceSource to the BaseClassResourceSource contract by
 * forwarding both local-resource lookups to it; the bytecode processors build one per loader and
 * register it with IntegrationFactory.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;

public class SapClassResourceSourceImpl extends BaseClassResourceSource {

  private SapResourceSource srs;

  public SapClassResourceSourceImpl(SapResourceSource srs) {
    this.srs = srs;
  }

  @Override
  public Resource[] getLocalResources(String resourcePath) {
    return srs.getRebelLocalResources(resourcePath);
  }

  @Override
  public Resource getLocalResource(String resourcePath) {
    return srs.getRebelLocalResource(resourcePath);
  }

}
