/*
 * Prefixes every checkPermission overload of the patched class with two early returns. The check
 * is skipped while the reentry latch is active, or when RebelPermissions recognises the
 * permission.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patcher for checkPermission methods.
 */
public class SecurityManagerPatcher extends JavassistClassBytecodeProcessor {

  public SecurityManagerPatcher() {}

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    CtMethod[] methods = cc.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if ("checkPermission".equals(methods[i].getName())) {
        // $1 is the method's first argument, the permission being checked; if neither condition
        // holds, the original check runs unchanged.
        methods[i].insertBefore("if (" + ReentryLatch.class.getName() + "#isActive()) {" +
                                "  return;" +
                                "}" +
                                "if (" + RebelPermissions.class.getName() +".isRebelPermission($1)) {" +
                                "  return;" +
                                "}");
      }
    }
  }
}
