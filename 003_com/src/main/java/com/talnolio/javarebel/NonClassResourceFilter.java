/*
 * Matches a resource when its URL path does not end in ".class"; for example, ".../app.properties"
 * matches.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;

class NonClassResourceFilter implements ClassFilter {

  public boolean matches(ClassLoader cl, String className, Resource original) {
    return !original.toURL().getPath().endsWith(".class");
  }

}
