package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * During a redeploy, beans and observers that extensions add again are ignored: they are registered
 * already.
 */
public class AfterBeanDiscoveryImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if ((m.getName().equals("addBean") || m.getName().equals("addObserverMethod")) && m.getReturnType() == CtClass.voidType) {
        m.insertBefore("if (org.zeroturnaround.jrebel.weld1.WeldReloadHelper.getChangedClasses() != null) return;");
      }
    }
  }
}
