/*
 * Makes the class passed to process public by adding the public flag to its modifiers, leaving
 * every other flag set, so code outside its package can reach it.
 */
package org.zeroturnaround.jrebel.core.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractHk2InjectionManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // OR-ing keeps existing flags: an abstract class (0x400) becomes 0x401, abstract and public,
    // and a class that is already public stays unchanged.
    int newModifiers = ctClass.getModifiers() | org.zeroturnaround.bundled.javassist.Modifier.PUBLIC;
    ctClass.setModifiers(newModifiers);
  }

}
