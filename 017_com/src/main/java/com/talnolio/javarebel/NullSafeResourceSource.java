/*
 * Forwards local resource lookups to a delegate that may be null, answering null for both single
 * and multiple lookups when it is absent.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class NullSafeResourceSource implements ResourceSource {

  private final ResourceSource delegate;

  public NullSafeResourceSource(ResourceSource delegate) {
    this.delegate = delegate;
  }

  public Resource getLocalResource(String name) {
    if (delegate == null) return null;

    return delegate.getLocalResource(name);
  }

  public Resource[] getLocalResources(String name) {
    if (delegate == null) return null;

    return delegate.getLocalResources(name);
  }
}
