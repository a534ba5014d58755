/*
 * Treats any class whose name contains $$$view as a view proxy, and reports every name as stable
 * with no further check.
 */
package com.talnolio.javarebel;

public class ViewProxyClassMatcher implements ClassMatcher {

  @Override
  public boolean matches(ClassLoader cl, String className) {
    return className.lastIndexOf("$$$view") > -1;
  }
  
  @Override
  public boolean isStable(ClassLoader cl, String className) {
    return true;
  }
}
