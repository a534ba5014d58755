package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.proxy.StableNameUtil;

/**
 * Matches cglib, Guice and FastClass proxy classes.
 * Excludes the names that cglib reports as stable.
 */
public class CglibProxyMatcher implements ClassFilter2 {

  @Override
  public boolean isProxyClass(ClassLoader cl, String name) {
    // Substring checks anywhere in the name; $FastClassBy has no fixed suffix, so any FastClassBy
    // generator name matches.
    return name.lastIndexOf("$EnhancerByCGLIB$") != -1 ||
      name.lastIndexOf("$EnhancerByGuice$") != -1 ||
      name.lastIndexOf("$FastClassBy") != -1;
  }

  @Override
  public boolean isExcluded(ClassLoader cl, String name) {
    // Slashes become dots, so internal and binary names both work.
    return StableNameUtil.cglib().isStable(name.replace('/', '.'));
  }

}
