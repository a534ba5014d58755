/*
 * Recognises javassist proxy classes by the _$$_javassist or _$$_jvst markers in their names, and
 * applies javassist's stable-name rule to the dotted form of the name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.proxy.StableNameUtil;

public class JavassistProxyClassMatcher implements ClassMatcher {

  @Override
  public boolean matches(ClassLoader cl, String className) {
    return (className.lastIndexOf("_$$_javassist") != -1) || (className.lastIndexOf("_$$_jvst") != -1);
  }

  @Override
  public boolean isStable(ClassLoader cl, String className) {
    return StableNameUtil.javassist().isStable(className.replace('/', '.'));
  }
  
}
