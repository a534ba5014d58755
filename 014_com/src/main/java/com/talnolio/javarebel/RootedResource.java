/*
 * Wraps a resource to carry the root URL it came from; data, timestamp, URL and string form all
 * come from the wrapped resource.
 */
package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

public class RootedResource implements Resource {

  private final Resource resource;
  private final String rootUrl;

  /**
   * Package-private constructor; neither argument is checked for null.
   */
  RootedResource(Resource resource, String rootUrl) {
    this.resource = resource;
    this.rootUrl = rootUrl;
  }

  public byte[] getBytes() {
    return resource.getBytes();
  }

  public long lastModified() {
    return resource.lastModified();
  }

  public URL toURL() {
    return resource.toURL();
  }

  public String getRootUrl() {
    return rootUrl;
  }

  public Resource getResource() {
    return resource;
  }

  public String toString() {
    return resource.toString();
  }

}
