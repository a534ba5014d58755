package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Marks the session bean injection target as JrSessionBeanInjectionTarget, through which the reloader
 * injects WebLogic-managed session bean instances again.
 */
public class SessionBeanInjectionTargetCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.zeroturnaround.jrebel.weld2.helper.JrSessionBeanInjectionTarget"));
  }
}
