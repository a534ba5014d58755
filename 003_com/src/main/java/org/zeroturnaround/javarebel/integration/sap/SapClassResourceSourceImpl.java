/*
 * Adapts a SapResourceSource to the BaseClassResourceSource contract by forwarding single and
 * multiple local resource lookups to the wrapped source's getRebelLocalResource and
 * getRebelLocalResources methods.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;

public class SapClassResourceSourceImpl extends BaseClassResourceSource {

  private SapResourceSource srs;

  public SapClassResourceSourceImpl(SapResourceSource srs) {
    this.srs = srs;
  }

  public Resource[] getLocalResources(String resourcePath) {
    return srs.getRebelLocalResources(resourcePath);
  }

  public Resource getLocalResource(String resourcePath) {
    return srs.getRebelLocalResource(resourcePath);
  }

}
