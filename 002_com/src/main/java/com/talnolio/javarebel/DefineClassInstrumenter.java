/*
 * Bytecode processor that applies DefineClassCallEditor to every declared defineClass overload of
 * the processed class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Instruments every declared defineClass method.
 */
public class DefineClassInstrumenter extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    CtMethod[] methods = cc.getDeclaredMethods("defineClass");
    // Each overload is instrumented with its own new editor instance.
    for (CtMethod method : methods)
     method.instrument(new DefineClassCallEditor(this));
  }
}
