/*
 * Delegates bytes, modification time, URL and text to a wrapped resource and adds a label string
 * to it.
 */
package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

public class LabeledResource implements Resource {
  
  private final Resource resource;
  private final String label;
  
  /**
   * Package-private, so instances come from this package, for example from LabeledResourceSource.
   */
  LabeledResource(Resource resource, String label) {
    this.resource = resource;
    this.label = label;
  }
  
  @Override
  public byte[] getBytes() {
    return resource.getBytes();
  }
  
  @Override
  public long lastModified() {
    return resource.lastModified();
  }
  
  @Override
  public URL toURL() {
    return resource.toURL();
  }
  
  public String getLabel() {
    return label;
  }
  
  /** Get original unlabeled resource. */
  public Resource getResource() {
    return resource;
  }
  
  @Override
  public String toString() {
    return resource.toString();
  }
}
