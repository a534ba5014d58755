/*
 * A Resource that stores only a name and the lookup it came from. Each accessor asks the lookup
 * again on every call, so nothing is cached here and results follow the lookup's current state.
 * Exceptions from the lookup, such as ResourceRemovedException, pass through unchanged.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

public class VirtualResource implements Resource {

  private final String name;
  private final VirtualResourceLookup source;

  public VirtualResource(String name, VirtualResourceLookup source) {
    this.name = name;
    this.source = source;
  }

  public String getName() {
    return name;
  }

  public byte[] getBytes() throws ResourceRemovedException {
    return source.readBytes(name);
  }

  public InputStream openStream() throws ResourceRemovedException {
    return source.openStream(name);
  }

  public long lastModified() {
    return source.getLastModified(name);
  }

  public long getContentLength() {
    return source.getContentLength(name);
  }

  public URL toURL() {
    return source.getURL(name);
  }

  public String getRealPath() {
    return source.getRealPath2(name);
  }

  public boolean isDirectory() {
    return source.isDirectory(name);
  }

  @Override
  public String toString() {
    return "Virtual Resource [" + name + ", " + source + "]";
  }


}
