/*
 * Mirrors calls to a log method to the WebLogic logger when that method has at least three
 * parameters, the second a String and the third a Throwable. Any other shape, or a missing method,
 * leaves the class unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DebugLoggerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      CtMethod method = cc.getDeclaredMethod("log");
      if (method.getParameterTypes().length < 3) {
        return;
      }
      if (!method.getParameterTypes()[1].getName().equals(String.class.getName())) {
        return;
      }
      if (!method.getParameterTypes()[2].getName().equals(Throwable.class.getName())) {
        return;
      }
      // The message is logged at trace, and a null message prints as null through String.valueOf.
      // The throwable goes through error with an empty message, but only when trace is enabled, so
      // stack traces appear only in trace-level runs.
      method.insertBefore(
          "{" +
          "  Logger logger = LoggerFactory.getLogger(\"WebLogic\");" +
          "  logger.trace(String.valueOf($2));" +
          "  if ($3 != null && logger.isTraceEnabled()) logger.error(\"\", $3);" +
          "}");
    } catch (NotFoundException nfe) {
      // do nothing
    }
  }
}
