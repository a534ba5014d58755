/*
 * Rewrites every method named checkPermission in the processed class, whatever its parameters, so
 * that it returns before its own body whenever NestingGuard reports active.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes every checkPermission method return at once while
 * NestingGuard is active.
 */
public class CheckPermissionProcessor extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod[] ctMethods = ctClass.getDeclaredMethods();
    for (int i = 0; i < ctMethods.length; i++) {
      if ("checkPermission".equals(ctMethods[i].getName())) {
        // The guard's class name is spliced in through getName, and Javassist's Class#method form
        // calls the static isActive, so the check runs on each call and not when the class is
        // processed.
        ctMethods[i].insertBefore(
          "if (" + NestingGuard.class.getName() + "#isActive()) {" +
          "  return;" +
          "}");
      }
    }
  }
  
}
