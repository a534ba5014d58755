/*
 * Instruments every overload named defineClass that the patched class declares, giving each one a
 * new DefineClassCallEditor built around this processor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefineClassMonitorProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod[] methods = ctClass.getDeclaredMethods("defineClass");
    for (CtMethod m : methods) {
      m.instrument(new DefineClassCallEditor(this));
    }
  }
}
