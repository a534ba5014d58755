/*
 * Appends Class.class.getName() and ClassLoader.class.getName() to the processed class's static
 * initializer. The initializer is created if absent, so both calls run once when the class is
 * initialized.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * See {@link GAEHelper} for more details.
 */
public class GaeTransformerCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    CtConstructor m = cc.makeClassInitializer();
    m.insertAfter("Class.class.getName();ClassLoader.class.getName();");
  }
}
