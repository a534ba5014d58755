package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * During a rescan, no container lifecycle event types are preloaded on other threads.
 */
public class ContainerLifecycleEventPreloaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().startsWith("preload") && m.getReturnType() == CtClass.voidType) {
        m.insertBefore("if (org.zeroturnaround.javarebel.integration.util.MonitorUtil.isActive(\"" + org.zeroturnaround.jrebel.weld2.Weld2Reloader.BEFORE_REQUEST_MONITOR_ID + "\")) return;");
      }
    }
  }
}
