/*
 * Hooks the write(String) method of the patched class so that text written through System.out or
 * System.err is passed to LogMonitorHelper.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.LogMonitorHelper;

public class LogMonitorPatcher extends JavassistClassBytecodeProcessor {
  public LogMonitorPatcher() {}

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // The method is looked up by its single String parameter, so other write overloads are left
    // untouched.
    CtClass[] params = pool.get(new String[] {String.class.getName()});
    CtMethod write = cc.getDeclaredMethod("write", params);

    // Whether to monitor is decided once, at patch time; when monitoring is off, the class is left
    // unchanged.
    if (LogMonitorHelper.shouldMonitorLogMethod()) {
      write.insertBefore("if (System.out == $0 || System.err == $0) org.zeroturnaround.javarebel.integration.util.LogMonitorHelper.monitorLogMethod($1);");
    }
  }
}
