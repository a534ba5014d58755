/*
 * Patches the target class so that, before its own log method runs, the received record is also
 * written to the agent's log with a WebLogic prefix. A class lacking a suitable log method is left
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import java.util.logging.LogRecord;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseLoggerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    try {
      CtMethod initMethod = ctClass.getDeclaredMethod("log");
      // Only a log method whose first parameter is a java.util.logging.LogRecord is patched. Any
      // other signature returns without edits, since the inserted code concatenates $1 into the
      // message.
      if (initMethod.getParameterTypes().length < 1) {
        return;
      }
      if (!initMethod.getParameterTypes()[0].getName().equals(LogRecord.class.getName())) {
        return;
      }
      initMethod.insertBefore("LoggerFactory.getInstance().log(\"<WebLogic> \" + $1);");
    } catch (NotFoundException e) {
      // ignore not found methods
    }
  }
}
