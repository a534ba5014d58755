/*
 * Finds the method that completes member initialization and runs ExceptionMessageEditor over every
 * exception creation in it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

// rewrites the messages of common exceptions created while finishing member initialization

public class FieldInitializationProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    CtMethod method = JavassistUtil.getDeclaredMethod(cc, "finishMethodInitialization");
    // finishMethodInitialization is preferred and finishFieldInitialization is tried only when it
    // is absent, so at most one method is edited.
    if (method == null) {
      method = JavassistUtil.getDeclaredMethod(cc, "finishFieldInitialization");
    }
    // If neither method exists, the class is left as is.
    if (method != null) {
      method.instrument(new ExceptionMessageEditor(this));
    }
  }
}
