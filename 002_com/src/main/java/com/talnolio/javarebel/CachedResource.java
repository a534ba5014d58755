/*
 * Wraps a resource so that getBytes returns the given byte array, while lastModified, toURL and
 * toString come from the delegate. CachingResourceSource uses it to cache modified class bytes.
 */
package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

public class CachedResource
  implements Resource {

  private final Resource delegate;
  private final byte[] bytes;

  public CachedResource(byte[] bytes, Resource delegate) {
    this.bytes = bytes;
    this.delegate = delegate;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public Resource getDelegate() {
    return delegate;
  }

  public long lastModified() {
    return delegate.lastModified();
  }

  public URL toURL() {
    return delegate.toURL();
  }

  public String toString() {
    return "[cached "  + delegate.toString() + "]";
  }
}
