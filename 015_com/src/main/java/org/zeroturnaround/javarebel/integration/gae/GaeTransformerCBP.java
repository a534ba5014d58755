/*
 * Appends code to the class's static initializer, creating one if none exists. The code calls
 * getName on Class, ClassLoader and the class of a new Object when the class is initialized.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GaeTransformerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    CtConstructor cs = clazz.makeClassInitializer();
    // The results are discarded; only the calls themselves have any effect.
    cs.insertAfter("Class.class.getName();ClassLoader.class.getName();new Object().getClass().getName();");
  }
}
