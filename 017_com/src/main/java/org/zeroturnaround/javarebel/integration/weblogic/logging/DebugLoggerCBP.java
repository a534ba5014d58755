/*
 * Prepends code to the class's log method that traces its String message and, when a Throwable is
 * present, writes its error trace. The original logging runs afterwards.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DebugLoggerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    try {
      CtMethod initMethod = ctClass.getDeclaredMethod("log");
      // At least three parameters are required, the second a String and the third a Throwable. The
      // first parameter's type is not checked, and any mismatch leaves the class unmodified.
      if (initMethod.getParameterTypes().length < 3) {
        return;
      }
      if (!initMethod.getParameterTypes()[1].getName().equals(String.class.getName())) {
        return;
      }
      if (!initMethod.getParameterTypes()[2].getName().equals(Throwable.class.getName())) {
        return;
      }
      // The null check keeps calls that carry only a message from reaching errorTrace.
      initMethod.insertBefore(
          "{" +
          "  LoggerFactory.getInstance().trace(\"<WebLogic-DEBUG> \" + $2);" +
          "  if ($3 != null) LoggerFactory.getInstance().errorTrace($3);" +
          "}");
    } catch (NotFoundException e) {
      // ignore not found methods
    }
  }
}
