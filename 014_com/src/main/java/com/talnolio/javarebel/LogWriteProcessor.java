/*
 * Patches write(String) of the processed class so that, when the receiver is the very stream held
 * by System.out or System.err, the string is handed to LogMonitorHelper.monitorLogMethod before
 * the write.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.LogMonitorHelper;

/**
 * Passes strings written to System.out or System.err on to
 * LogMonitorHelper when log monitoring is enabled.
 */
public class LogWriteProcessor extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("write", pool.get(new String [] { String.class.getName() })); 
    // The setting is read once, when the class is processed; if it is off, write stays unchanged.
    // $0 is the receiver and is compared by identity.
    if (LogMonitorHelper.shouldMonitorLogMethod()) {
      method.insertBefore("if (System.out == $0 || System.err == $0) org.zeroturnaround.javarebel.integration.util.LogMonitorHelper.monitorLogMethod($1);");
    }
  }
  
}
