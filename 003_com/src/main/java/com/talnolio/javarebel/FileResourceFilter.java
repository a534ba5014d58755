/*
 * Matches only when the resource is a FileResource or a JarResourceEntry; the class loader and the
 * class name are ignored, and a null resource never matches.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileResource;

class FileResourceFilter implements ClassFilter {

  public boolean matches(ClassLoader cl, String className, Resource resource) {
    if (resource instanceof FileResource || resource instanceof JarResourceEntry) {
      return true;
    }
    return false;
  }

  
}
