/*
 * Bytecode processor that applies one TransformMonitorEditor to every overload of
 * findResourceInternal and findClassInternal. Each transform call inside those methods is wrapped
 * with ClassTransformHooks monitoring.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Instruments findClassInternal and findResourceInternal methods to monitor transform calls.
 */
public class FindResourceProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // One editor instance is shared by both loops and all the overloads.
    TransformMonitorEditor transformMonitorEditor = new TransformMonitorEditor(this);
    CtMethod[] findResourceInternals = cc.getDeclaredMethods("findResourceInternal");
    for (CtMethod findResourceInternal : findResourceInternals) {
      findResourceInternal.instrument(transformMonitorEditor);
    }
    // The two names are handled on their own, so a class that declares only one of them gets just
    // those methods instrumented.
    CtMethod[] findClassInternals = cc.getDeclaredMethods("findClassInternal");
    for (CtMethod findClassInternal : findClassInternals) {
      findClassInternal.instrument(transformMonitorEditor);
    }
  }

}
