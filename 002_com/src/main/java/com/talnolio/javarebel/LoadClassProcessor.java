/*
 * Bytecode processor that discards the body of the processed class's loadClass and makes it
 * delegate straight to the superclass loadClass.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Replaces the loadClass body with a call to the superclass loadClass.
 */
public class LoadClassProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    CtMethod loadClass = cc.getDeclaredMethod("loadClass");
    // $1 and $2 forward the method's first two parameters unchanged, so the replaced loadClass
    // must have at least two parameters.
    loadClass.setBody("{  return super.loadClass($1, $2); }");
  }
  
}
