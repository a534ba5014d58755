package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds jrInitType(), which runs the bean's own initType() again, so that a reload can refresh the bean
 * type of class beans, producer beans and disposal methods.
 */
public class TypeInitializingAbstractBeanCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "initType")) {
      ctClass.addMethod(CtNewMethod.make("public void jrInitType() { initType(); }", ctClass));
    }
  }
}
