/*
 * Bytecode processor that wraps the transform calls inside defineClass with ClassTransformHooks
 * monitoring, using TransformCallEditor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Instruments transform calls inside defineClass.
 */
public class DefineClassProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // A missing defineClass is not caught, so NotFoundException propagates from process.
    cc.getDeclaredMethod("defineClass").instrument(new TransformCallEditor(this));
  }

}
