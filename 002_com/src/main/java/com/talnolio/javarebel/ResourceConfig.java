package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * Rebel resource within its configuration.
 */
public class ResourceConfig {

  private final Resource resource;
  private final ParsedConfig config;

  /**
   * A resource is required; the config may be null.
   */
  public ResourceConfig(Resource resource, ParsedConfig config) {
    if (resource == null) {
      throw new IllegalArgumentException("Resource is required");
    }
    this.resource = resource;
    this.config = config;
  }

  /**
   * Resource with configuration.
   * 
   * @return Returns rebel resource.
   */
  public Resource getResource() {
    return resource;
  }

  /**
   * Configuration of the resource.
   * 
   * @return Returns configuration.
   */
  public ParsedConfig getConfig() {
    return config;
  }

  @Override
  public String toString() {
    return resource + ": " + config;
  }

}
