package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.proxy.StableNameUtil;

/** Matches javassist proxy classes and excludes the names that javassist reports as stable. */
public class JavassistProxyMatcher implements ClassFilter2 {

  @Override
  public boolean isProxyClass(ClassLoader cl, String name) {
    if (name.lastIndexOf("_$$_javassist") != -1) return true;
    if (name.lastIndexOf("_$$_jvst") != -1) return true;
    return false;
  }

  @Override
  public boolean isExcluded(ClassLoader cl, String name) {
    // Names may use slashes or dots; slashes are turned into dots before the stable-name check.
    return StableNameUtil.javassist().isStable(name.replace('/', '.'));
  }

}
