/*
 * Matches resources whose URL path does not end in .class, so /x/a.properties matches and
 * /x/A.class does not.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;

final class NonClassResourceFilter implements ClassFilter {
  public boolean matches(ClassLoader loader, String className, Resource r) {
    return !r.toURL().getPath().endsWith(".class");
  }
}
