/*
 * Inserts a log line at the start of logDeadlockedThreads, prefixed as WebLogic deadlocked threads
 * and built from the string form of its first argument. The method's own code still runs
 * afterwards.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class T3SrvrLoggerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    // This method is called when WebLogic reports deadlocked threads
    try {
      CtMethod initMethod = ctClass.getDeclaredMethod("logDeadlockedThreads");
      // A parameterless variant is skipped because the inserted code refers to $1. A missing
      // method is ignored by the catch below.
      if (initMethod.getParameterTypes().length < 1) {
        return;
      }
      initMethod.insertBefore("LoggerFactory.getInstance().log(\"<WebLogic> Deadlocked Threads: \" + $1);");
    } catch (NotFoundException e) {
      // ignore not found methods
    }
  }
}
