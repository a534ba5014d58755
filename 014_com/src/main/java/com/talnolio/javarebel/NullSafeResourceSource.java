package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * {@link ResourceSource} that returns <code>null</code> when no delegate is given.
 * 
 */
public class NullSafeResourceSource implements ResourceSource {

  // Immutable state
  
  /**
   * Delegate, may be <code>null</code>.
   */
  private final ResourceSource delegate;
  
  // Constructors
  
  public NullSafeResourceSource(ResourceSource src) {
    this.delegate = src;
  }

  // Impl: ResourceSource
  
  public Resource getLocalResource(String name) {
    // Returns null instead of failing when there is no delegate.
    if (delegate == null) {
      return null;
    }
    return delegate.getLocalResource(name);
  }

  public Resource[] getLocalResources(String name) {
    if (delegate == null) {
      // With no delegate this returns null, not an empty array, so callers must check for null.
      return null;
    }
    return delegate.getLocalResources(name);
  }

}
