/*
 * Pairs a descriptor resource with the configuration loaded from it. The resource is mandatory,
 * while the configuration may be null, which ConfigLoader.hasAnyConfiguration checks for.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

public class ResourceConfiguration {

  private final Resource resource;
  private final RebelConfiguration configuration;

  public ResourceConfiguration(Resource resource, RebelConfiguration configuration) {
    if (resource == null) {
      throw new IllegalArgumentException("Resource is required");
    }
    this.resource = resource;
    this.configuration = configuration;
  }

  public Resource getResource() {
    return resource;
  }

  public RebelConfiguration getConfiguration() {
    return configuration;
  }

  public String toString() {
    return resource + ": " + configuration;
  }
}
