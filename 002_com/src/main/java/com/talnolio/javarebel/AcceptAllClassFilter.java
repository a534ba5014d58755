/*
 * Class identity filter that matches every class under every class loader.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

class AcceptAllClassFilter implements ClassIdentityFilter {
  public boolean matches(ClassLoader cl, String className) {
    return true;
  }
}
