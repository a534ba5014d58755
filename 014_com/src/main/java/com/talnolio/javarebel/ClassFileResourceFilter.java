package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.generic.RestrictedResource;
import org.zeroturnaround.javarebel.support.FileResource;

// Matches resources backed by a file or a virtual resource, unwrapping restricted resources first
final class ClassFileResourceFilter implements ClassFilter {
  /**
   * Only one level of RestrictedResource is unwrapped; any other resource type, including a
   * RestrictedResource wrapping another, does not match.
   */
  public boolean matches(ClassLoader loader, String className, Resource r) {
    Resource target = r;
    if (r instanceof RestrictedResource) {
      target = ((RestrictedResource) r).getTarget();
    }
    if (target instanceof FileResource || target instanceof VirtualResource) {
      return true;
    }
    return false;
  }
}
