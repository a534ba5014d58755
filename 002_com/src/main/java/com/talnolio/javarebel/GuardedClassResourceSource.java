/*
 * Delegates class and resource lookups to another class resource source, with each call inside a
 * guard.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * ClassResourceSource wrapper that runs every delegated call inside
 * NestedActivityGuard.enter()/exit().
 */
public class GuardedClassResourceSource implements ClassResourceSource, ResourceSource {
  
  private final ClassResourceSource target;
  private final String identityString;
  
  public GuardedClassResourceSource(ClassResourceSource target) {
    // The target is required because every lookup delegates to it without a null check.
    if (target == null)
      throw new IllegalArgumentException("'target' is required");
    this.target = target;
    // Computed once so that toString never has to call into the target.
    this.identityString = ClassPathUtil.identityToString(target);
  }

  @Override
  public Resource getClassResource(String name) {
    NestedActivityGuard.enter();
    try {
      return target.getClassResource(name);
    } finally {
      // exit runs in finally, so each enter is paired with an exit even when the target throws.
      NestedActivityGuard.exit();
    }
  }

  @Override
  public Resource getLocalResource(String name) {
    NestedActivityGuard.enter();
    try {
      return target.getLocalResource(name);
    } finally {
      NestedActivityGuard.exit();
    }
  }

  @Override
  public Resource[] getLocalResources(String name) {
    NestedActivityGuard.enter();
    try {
      return target.getLocalResources(name);
    } finally {
      NestedActivityGuard.exit();
    }
  }
 
  @Override
  public String toString() {
    return identityString;
  }
}
