/*
 * Makes the processed class public by adding the public bit to its existing modifiers.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractHk2InjectionManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The OR adds only the public bit, so abstract, final and other flags survive. A class that is
    // already public comes out unchanged.
    ctClass.setModifiers(ctClass.getModifiers() | Modifier.PUBLIC);
  }
}
