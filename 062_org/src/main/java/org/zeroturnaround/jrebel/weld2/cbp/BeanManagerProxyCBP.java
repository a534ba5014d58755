package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Lets the bean manager proxy answer getReinjectableJCDIs() like the bean manager it stands for.
 */
public class BeanManagerProxyCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.weld.JrBasicBeanManagerImpl"));
    ctClass.addMethod(CtNewMethod.make("public java.util.List getReinjectableJCDIs() {"
        + "  Object manager = delegate();"
        + "  return manager instanceof org.zeroturnaround.javarebel.weld.JrBasicBeanManagerImpl"
        + "      ? ((org.zeroturnaround.javarebel.weld.JrBasicBeanManagerImpl) manager).getReinjectableJCDIs() : java.util.Collections.EMPTY_LIST;"
        + "}", ctClass));
  }
}
