package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Exposes the bean deployments and the deployment of the bootstrap, and marks the rescannable archives as
 * processed once the beans are deployed.
 */
public class WeldBootstrapCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredField(ctClass, "beanDeployments")) {
      ctClass.addMethod(CtNewMethod.make("public java.util.Map jrGetBeanDeployments() { return this.beanDeployments; }", ctClass));
    }
    if (JavassistUtil.hasDeclaredField(ctClass, "deployment")) {
      ctClass.addMethod(CtNewMethod.make("public Object jrGetDeployment() { return this.deployment; }", ctClass));
    }
    // WeldHelper is built against Weld 1 only; without it the bootstrap keeps the getters alone.
    if (JavassistUtil.hasClass(cp, "org.jboss.weld.bootstrap.WeldHelper")) {
      CtMethod deployBeansMethod = JavassistUtil.getFirstExistingMethod(ctClass, "deployBeans");
      if (deployBeansMethod != null) {
        deployBeansMethod.insertAfter("org.jboss.weld.bootstrap.WeldHelper.markBdasAsProcessed(this.beanDeployments);");
      }
    }
  }
}
