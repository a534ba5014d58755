package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Exposes the bean deployer and the archive of a bean deployment, for a redeploy of changed classes.
 */
public class BeanDeploymentCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredField(ctClass, "beanDeployer")) {
      ctClass.addMethod(CtNewMethod.make("public Object jrGetBeanDeployer() { return this.beanDeployer; }", ctClass));
    }
    if (JavassistUtil.hasDeclaredField(ctClass, "beanDeploymentArchive")) {
      ctClass.addMethod(CtNewMethod.make("public Object jrGetBeanDeploymentArchive() { return this.beanDeploymentArchive; }", ctClass));
    }
  }
}
