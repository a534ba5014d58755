/*
 * Javassist expression editor that rewrites calls to dumpThreads in an edited method body, so the
 * StackTraceElement[][] they return passes through filterStackTrace on a class loaded by name
 * before it reaches the caller.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * GetAllStackTracesCallEditor filters the results of dumpThreads calls.
 * 
 */
class GetAllStackTracesCallEditor extends ExprEditor {
  
  private final StackTraceMethodProcessor owner;
  
  GetAllStackTracesCallEditor(StackTraceMethodProcessor owner) {
    this.owner = owner;
  }
  
  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // Matching is by method name only; $proceed($$) keeps the original call with its original
    // arguments.
    if ("dumpThreads".equals(m.getMethodName())) {
      // Filter the dumped stack traces.
      m.replace("{  StackTraceElement[][] result = $proceed($$);"
                + "  $_ = " + (StackTraceMethodProcessor.stackTraceFilterClass == null ? (StackTraceMethodProcessor.stackTraceFilterClass = StackTraceMethodProcessor.classForName("com.talnolio.javarebel.yL")) : StackTraceMethodProcessor.stackTraceFilterClass).getName() + ".filterStackTrace(result);"
                + "}");
    }
  }
}
