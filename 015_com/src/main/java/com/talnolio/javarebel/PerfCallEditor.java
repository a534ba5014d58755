/*
 * Rewrites each method call found in one method or constructor body so that the call is timed by a
 * stop watch from jrProfileLogger. The stop watch is labelled "track-", then class name, enclosing
 * behavior name and called method name, joined by "#". The edited class must already have a
 * jrProfileLogger field.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PerfCallEditor extends ExprEditor {
  
  private final String className;

  private final String methodName;

  /**
   * Gives each replaced call its own local variable name; it is never reset, so one editor should
   * serve one body.
   */
  private int stopWatchIndex = 0;

  public PerfCallEditor(String className, String methodName) {
    this.className = className;
    this.methodName = methodName;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // $proceed($$) makes the original call and $_ takes its result; stop runs in finally, so time
    // is recorded even if the call throws.
    m.replace("StopWatch detailedPerfSw" + stopWatchIndex + " = jrProfileLogger.createStopWatch(\"track-" + className + "#" + methodName + "#" + m.getMethodName() + "\");" + "try {" + "  $_ = $proceed($$);" + "}" + "finally {" + "  detailedPerfSw" + stopWatchIndex + ".stop();"
        + "}");
    stopWatchIndex++;
  }
  
}
