/*
 * Resource whose bytes are fixed when it is built, while lastModified, the URL and the toString
 * label come from the wrapped resource, so the timestamp can move on while the bytes stay the
 * same.
 */
package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

public class CachedResource implements Resource {

  private final Resource delegate;

  private final byte[] cachedBytes;

  public CachedResource(byte[] cachedBytes, Resource delegate) {
    this.cachedBytes = cachedBytes;
    this.delegate = delegate;
  }

  public byte[] getBytes() {
    return cachedBytes;
  }

  public long lastModified() {
    return delegate.lastModified();
  }

  public URL toURL() {
    return delegate.toURL();
  }

  public String toString() {
    return "[cached " + delegate.toString() + ']';
  }

}
