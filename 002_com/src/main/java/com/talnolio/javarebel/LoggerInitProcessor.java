/*
 * When the processed class declares initLogger, its body is replaced so it just assigns the global
 * java.util.logging logger to the logger field.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LoggerInitProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the injected body write Logger.global unqualified.
    cp.importPackage("java.util.logging");
    try {
      // Only declared methods are searched, so an inherited initLogger is not found and the class
      // is left as is.
      CtMethod initLogger = ctClass.getDeclaredMethod("initLogger");
      initLogger.setBody("{ logger = Logger.global; }");
    } catch (NotFoundException e) {
      // classes without initLogger are left unchanged
      return;
    }
  }
}
