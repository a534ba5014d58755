/*
 * Wraps a ClassResourceSource so that each lookup runs between NestingGuard.enter and
 * NestingGuard.exit. Because exit sits in a finally block, the guard stays balanced even when the
 * target throws. The target's identity string is computed once, at construction, and toString
 * returns it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * Wraps every call to the target source between enter and exit of the reload state.
 * 
 */
public class GuardedClassResourceSource implements ClassResourceSource {

  private final ClassResourceSource target;
  
  private final String targetIdentity;

  public GuardedClassResourceSource(ClassResourceSource target) {
    if (target == null) {
      throw new IllegalArgumentException("'target' is required");
    }
    this.target = target;
    // Computed up front, so toString never calls into the target.
    targetIdentity = RebelUtils.identityToString(target);
  }
  
  public Resource getClassResource(String name) {
    // enter sits outside the try, so exit runs only after enter has succeeded.
    NestingGuard.enter();
    try {
      return target.getClassResource(name);
    } finally {
      NestingGuard.exit();
    }
  }

  public Resource getLocalResource(String name) {
    NestingGuard.enter();
    try {
      return target.getLocalResource(name);
    } finally {
      NestingGuard.exit();
    }
  }

  public Resource[] getLocalResources(String name) {
    NestingGuard.enter();
    try {
      return target.getLocalResources(name);
    } finally {
      NestingGuard.exit();
    }
  }
  
  @Override
  public String toString() {
    return targetIdentity;
  }
}
