package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * During a rescan, built-in beans and extension beans are not added again: they stay deployed.
 */
public class AbstractBeanDeployerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (java.util.Arrays.asList(new String[] { "addBuiltInBean", "addExtension" }).contains(m.getName()) && m.getReturnType() == CtClass.voidType) {
        m.insertBefore("if (org.zeroturnaround.jrebel.weld2.Weld2Reloader.isReloading(getManager())) return;");
      }
    }
  }
}
