/*
 * Prepends a debug line to logDeadlockedThreads that writes its first argument to the WebLogic
 * logger. The class is left unchanged if the method is missing or takes no arguments.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class T3SrvrLoggerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      CtMethod method = cc.getDeclaredMethod("logDeadlockedThreads");
      if (method.getParameterTypes().length < 1) {
        return;
      }
      // Concatenating $1 converts it with String.valueOf semantics, so a null argument prints as
      // null instead of throwing.
      method.insertBefore("LoggerFactory.getLogger(\"WebLogic\").debug(\"Deadlocked Threads: \" + $1);");
    } catch (NotFoundException nfe) {
      // do nothing
    }
  }
}
