/*
 * Recognises generated proxy classes by CGLIB enhancer, Guice enhancer or FastClass markers in
 * their names, and leaves stability to the CGLIB stable-name rules.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.proxy.StableNameUtil;

public class CglibProxyClassMatcher implements ClassMatcher {

  @Override
  public boolean matches(ClassLoader cl, String className) {
    return (className.lastIndexOf("$EnhancerByCGLIB$") != -1) ||
    (className.lastIndexOf("$EnhancerByGuice$") != -1) ||
    (className.lastIndexOf("$FastClassBy") != -1);
  }

  @Override
  public boolean isStable(ClassLoader cl, String className) {
    // Slashes become dots, so an internal name such as a/B$EnhancerByCGLIB$x is checked in its
    // dotted form.
    return StableNameUtil.cglib().isStable(className.replace('/', '.'));
  }
}
