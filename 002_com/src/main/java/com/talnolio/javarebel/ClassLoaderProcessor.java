/*
 * Bytecode processor for a class loader. Through DoPreProcessEditor it wraps the doPreProcess
 * calls inside defineClass with ClassTransformHooks monitoring, and it makes loadClass start with
 * ClassTransformHooks.ensureInitialized(this).
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Monitors doPreProcess calls in defineClass and ensures initialization before loadClass.
 */
public class ClassLoaderProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    pool.importPackage("java.util");
    instrumentDefineClass(cc);

    // Unlike defineClass, a missing loadClass is not caught, so NotFoundException propagates out
    // of process.
    cc.getDeclaredMethod("loadClass").insertBefore("" +
        ClassTransformHooks.class.getName() + ".ensureInitialized(this);");
  }

  private void instrumentDefineClass(CtClass cc) throws CannotCompileException {
    try {
      // The catch makes defineClass optional; a class without it only gets the loadClass change.
      cc.getDeclaredMethod("defineClass").instrument(new DoPreProcessEditor(this));
    } catch (NotFoundException e) {
      // no defineClass method, nothing to instrument
    }
  }

}
