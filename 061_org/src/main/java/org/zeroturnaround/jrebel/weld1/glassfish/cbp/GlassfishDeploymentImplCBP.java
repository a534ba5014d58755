package org.zeroturnaround.jrebel.weld1.glassfish.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Exposes the bean deployment archives of the GlassFish deployment (jrGetBeanDeploymentArchives()).
 */
public class GlassfishDeploymentImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredField(ctClass, "beanDeploymentArchives")) {
      ctClass.addMethod(CtNewMethod.make("public java.util.List jrGetBeanDeploymentArchives() { return this.beanDeploymentArchives; }", ctClass));
    }
  }
}
