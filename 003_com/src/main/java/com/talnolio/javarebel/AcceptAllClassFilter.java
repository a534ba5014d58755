/*
 * Class filter whose matches method returns true for every loader, class name and resource, so no
 * class is ever filtered out.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;

/**
 * A filter that skips nothing.
 */
class AcceptAllClassFilter implements ClassFilter {

  public boolean matches(ClassLoader classLoader, String className, Resource classResource) {
    return true;
  }
}
