package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Drops the final modifier of the annotated type of a class bean, so that a reload can give the bean the
 * annotated type of the new class version (see ManagedBeanCBP).
 */
public class AbstractClassBeanCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JavassistUtil.removeFinalModifer(ctClass, "annotatedType");
    JavassistUtil.removeFinalModifer(ctClass, "enhancedAnnotatedItem");
  }
}
