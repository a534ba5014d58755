package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Implements JrEjbSupport on the EJB module's support: gives out its EJB descriptors.
 */
public class EjbSupportCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredField(ctClass, "ejbDescriptors")) {
      ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.weld.JrEjbSupport"));
      ctClass.addMethod(CtNewMethod.make("public org.zeroturnaround.javarebel.weld.JrEJbDescriptors getEjbDescriptors() {"
          + "  return (org.zeroturnaround.javarebel.weld.JrEJbDescriptors) this.ejbDescriptors;"
          + "}", ctClass));
    }
  }
}
