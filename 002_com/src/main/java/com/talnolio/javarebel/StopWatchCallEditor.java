/*
 * Rewrites each method call found in a body so that a StopWatch from jrProfileLogger times it and
 * is stopped in a finally block.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class StopWatchCallEditor extends ExprEditor {

  private final String className;
  private final String methodName;
  /**
   * Appended to the local variable name so that several replaced calls in one body declare
   * distinct stop watches; it counts up once per edited call.
   */
  private int stopWatchCount = 0;

  public StopWatchCallEditor(String className, String methodName) {
    this.className = className;
    this.methodName = methodName;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    m.replace("StopWatch detailedPerfSw"+stopWatchCount+" = "+
        "jrProfileLogger.createStopWatch(\"track-"+className+"#"+methodName+"#"+m.getMethodName()+"\");"+
        "try {"+
        "  $_ = $proceed($$);"+
        "}"+
        "finally {"+
        "  detailedPerfSw"+stopWatchCount+".stop();"+
        "}");
    stopWatchCount++;
  }
}
