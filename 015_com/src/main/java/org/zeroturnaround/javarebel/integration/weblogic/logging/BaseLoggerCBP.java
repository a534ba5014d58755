/*
 * Hooks the class's log method when its first parameter is a java.util.logging.LogRecord. Each
 * record is then written to the WebLogic logger at debug level and, when LogMonitorHelper says so,
 * also passed to its monitor. A missing method or a different first parameter leaves the class
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import java.util.logging.LogRecord;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.LogMonitorHelper;

public class BaseLoggerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      // getDeclaredMethod by name alone returns a single log overload, so only that one is checked
      // and instrumented.
      CtMethod method = cc.getDeclaredMethod("log");
      if (method.getParameterTypes().length < 1) {
        return;
      }
      if (!method.getParameterTypes()[0].getName().equals(LogRecord.class.getName())) {
        return;
      }
      if (LogMonitorHelper.shouldMonitorLogMethod()) {
        method.insertBefore("org.zeroturnaround.javarebel.integration.util.LogMonitorHelper.monitorLogMethod($1);");
      }
      // Each insertBefore prepends, so this debug line, added last, runs before the monitor call
      // at runtime.
      method.insertBefore("LoggerFactory.getLogger(\"WebLogic\").debug(String.valueOf($1));");
    } catch (NotFoundException nfe) {
      // do nothing
    }
  }
}
