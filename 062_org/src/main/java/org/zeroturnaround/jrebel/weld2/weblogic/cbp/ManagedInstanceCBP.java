package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Implements JrManagedInstance on WebLogic's managed instances: gives out the injection target and the
 * creational context, with which the reloader injects the instance again.
 */
public class ManagedInstanceCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtField target = JavassistUtil.getFirstExistingField(ctClass, "injectionTarget", "it");
    CtField context = JavassistUtil.getFirstExistingField(ctClass, "creationalContext", "cc");
    if (target != null && context != null) {
      ctClass.addInterface(cp.get("org.zeroturnaround.jrebel.weld2.weblogic.JrManagedInstance"));
      ctClass.addMethod(CtNewMethod.make("public Object getInjectionTarget() { return this." + target.getName() + "; }", ctClass));
      ctClass.addMethod(CtNewMethod.make("public javax.enterprise.context.spi.CreationalContext getCreationalContext() { return this." + context.getName() + "; }", ctClass));
    }
  }
}
