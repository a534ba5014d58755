/*
 * Replaces the whole body of the patched class's loadClass with a call to the superclass's
 * loadClass($1, $2), dropping its own logic. The method found by name must take two parameters
 * that match a superclass overload.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LoadClassBodyProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("loadClass");
    method.setBody("{" +
           "  return super.loadClass($1, $2);" + 
        "}");
  }
}
