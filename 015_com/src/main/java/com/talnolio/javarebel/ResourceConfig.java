package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * A configuration resource, ie. <tt>rebel.xml</tt>, together with its parsed configuration.
 */
public class ResourceConfig {

  /**
   * Never null; the constructor enforces it.
   */
  private final Resource resource;

  /**
   * The configuration, interpreted from the XML document; may be <tt>null</tt>
   */
  private final RebelConfig config;


  /**
   * The resource is mandatory, while the config may be null.
   */
  public ResourceConfig(Resource resource, RebelConfig data) {
    if (resource == null) throw new IllegalArgumentException("Resource is required");

    this.resource = resource;
    this.config = data;
  }


  public Resource getResource() {
    return resource;
  }

  public RebelConfig getConfig() {
    return config;
  }


  @Override
  public String toString() {
    return resource + ": " + config;
  }

}
