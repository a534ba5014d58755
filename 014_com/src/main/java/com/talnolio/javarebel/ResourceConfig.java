/*
 * Pairs a required Resource with the config loaded from it, which may be null. ConfigLoader builds
 * these, and its hasConfig and collect helpers unpack them.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * The configuration data model holds configuration items with their {@link Resource}.
 * 
 */
public class ResourceConfig {
  
  private final Resource resource;
  private final RebelConfig3 config;

  public ResourceConfig(Resource resource, RebelConfig3 config) {
    if (resource == null) {
      throw new IllegalArgumentException("Resource is required");
    }
    this.resource = resource;
    this.config = config;
  }

  public Resource getResource() {
    return resource;
  }
  
  public RebelConfig3 getConfig() {
    return config;
  }

  @Override
  public String toString() {
    return resource + ": " + config;
  }
}
