package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * While the reloader rescans or reloads, annotations are not taken as cacheable: a reloaded class must
 * not get the shared objects read from its old version.
 */
public class ReflectionsCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals("isCacheable")) {
        m.insertBefore("if (org.zeroturnaround.javarebel.integration.util.MonitorUtil.isActive(\"" + org.zeroturnaround.jrebel.weld2.Weld2Reloader.BEFORE_REQUEST_MONITOR_ID + "\")) return false;");
      }
    }
  }
}
