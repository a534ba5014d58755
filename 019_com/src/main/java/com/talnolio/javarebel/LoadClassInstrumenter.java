/*
 * Inserts a check at the start of loadClass. Names beginning with com.talnolio.reload or
 * com.talnolio.javarebel go straight to the superclass's loadClass, skipping the rest of the body;
 * the match is by prefix only.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class LoadClassInstrumenter extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("loadClass")
      .insertBefore("if ($1.startsWith(\"com.talnolio.reload\") || $1.startsWith(\"com.talnolio.javarebel\"))  return super.loadClass($1);");
  }

}
