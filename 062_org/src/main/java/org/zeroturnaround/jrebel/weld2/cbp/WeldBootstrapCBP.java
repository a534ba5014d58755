package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Implements JrWeldBootstrap on the bootstrap by handing the calls to its WeldStartup (see WeldStartupCBP).
 */
public class WeldBootstrapCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredField(ctClass, "weldStartup")) {
      ctClass.addInterface(cp.get("org.jboss.weld.bootstrap.JrWeldBootstrap"));
      String startup = "((org.jboss.weld.bootstrap.JrWeldBootstrap) (Object) this.weldStartup)";
      ctClass.addMethod(CtNewMethod.make("public org.jboss.weld.bootstrap.spi.Deployment jrGetDeployment() { return " + startup + ".jrGetDeployment(); }", ctClass));
      ctClass.addMethod(CtNewMethod.make("public java.util.Map jrGetBdMap() { return " + startup + ".jrGetBdMap(); }", ctClass));
      ctClass.addMethod(CtNewMethod.make("public void jrDeployBeans() { " + startup + ".jrDeployBeans(); }", ctClass));
    }
  }
}
