/*
 * Class filter that accepts resources backed by a file or by either virtual resource type. It
 * unwraps at most one CachedResource and then one RestrictedResource, in that order. So a cached
 * wrapper around a restricted file resource matches, but a restricted wrapper around a cached one
 * does not.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.generic.RestrictedResource;
import org.zeroturnaround.javarebel.support.FileResource;

class FileResourceFilter implements ClassFilter {
  public boolean matches(ClassLoader cl, String className, Resource res) {
    Resource resource = res;
    if (resource instanceof CachedResource) {
      resource = ((CachedResource) resource).getDelegate();
    }

    if (resource instanceof RestrictedResource) {
      resource = ((RestrictedResource) resource).getTarget();
    }


    return resource instanceof FileResource || resource instanceof VirtualResource || resource instanceof VirtualResource2;
  }
}
