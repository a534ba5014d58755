package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * During a rescan, beans and observers that extensions add again are ignored: they are deployed already.
 */
public class AfterBeanDiscoveryImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (java.util.Arrays.asList(new String[] { "addBean", "addObserverMethod" }).contains(m.getName()) && m.getReturnType() == CtClass.voidType) {
        m.insertBefore("if (org.zeroturnaround.jrebel.weld2.Weld2Reloader.isReloading(getBeanManager())) return;");
      }
    }
  }
}
