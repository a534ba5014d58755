/*
 * Filter that matches every class from every loader, whatever its name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

final class AllClassesFilter implements ClassIdentityFilter {
  public boolean matches(ClassLoader loader, String className) {
    return true;
  }
}
