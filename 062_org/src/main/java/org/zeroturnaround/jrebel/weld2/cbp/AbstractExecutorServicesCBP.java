package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * During a rescan, tasks run on the calling thread: the rescan holds the reloader's lock and its monitors
 * on that thread.
 */
public class AbstractExecutorServicesCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals("invokeAllAndCheckForExceptions") && m.getParameterTypes().length == 1
          && m.getParameterTypes()[0].getName().equals("java.util.Collection")) {
        m.insertBefore("if (org.zeroturnaround.javarebel.integration.util.MonitorUtil.isActive(\"" + org.zeroturnaround.jrebel.weld2.Weld2Reloader.BEFORE_REQUEST_MONITOR_ID + "\")) {"
            + "  java.util.List results = new java.util.ArrayList();"
            + "  for (java.util.Iterator i = $1.iterator(); i.hasNext(); ) {"
            + "    results.add(java.util.concurrent.CompletableFuture.completedFuture(((java.util.concurrent.Callable) i.next()).call()));"
            + "  }"
            + "  return results;"
            + "}");
      }
    }
  }
}
