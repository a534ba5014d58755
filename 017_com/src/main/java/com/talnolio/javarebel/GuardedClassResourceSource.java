/*
 * Wraps a class resource source so each lookup runs between ScopeTracker.enterResource and
 * exitResource, and reports the wrapped source's identity string as its own text.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * Delegates every lookup to the target source inside a resource scope.
 */
public class GuardedClassResourceSource implements ClassResourceSource {

  private final ClassResourceSource target;
  private final String identity;

  public GuardedClassResourceSource(ClassResourceSource crs) {
    if (crs == null) {
      throw new IllegalArgumentException("'target' is required");
    }

    target = crs;
    // Computed once at construction, so toString always returns the same text.
    identity = MiscUtil.identityToString(target);
  }

  public Resource getClassResource(String name) {
    // The finally block exits the scope even when the target throws, keeping enter and exit calls
    // paired.
    ScopeTracker.enterResource();
    try
    {
      return target.getClassResource(name);
    }
    finally {
      ScopeTracker.exitResource();
    }
  }

  public Resource getLocalResource(String name) {
    ScopeTracker.enterResource();
    try
    {
      return target.getLocalResource(name);
    }
    finally {
      ScopeTracker.exitResource();
    }
  }

  public Resource[] getLocalResources(String name) {
    ScopeTracker.enterResource();
    try
    {
      return target.getLocalResources(name);
    }
    finally {
      ScopeTracker.exitResource();
    }
  }

  public String toString() {
    return identity;
  }
}
