/*
 * Rewrites the transform calls inside defineClass through DefineClassTransformEditor, which
 * brackets each call with ReloadMonitor enter and exit. If there is no defineClass, process throws
 * NotFoundException.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefineClassProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("defineClass");
    m.instrument(new DefineClassTransformEditor(this));
  }
}
