/*
 * Rewrites calls inside Thread.getStackTrace through StackTraceFilter.filterStackTrace. A
 * dumpThreads call has its array of traces filtered, and a getStackTrace call has its single trace
 * filtered, each through the matching overload.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ThreadStackTraceEditor extends ExprEditor {

  final ThreadProcessor processor;

  ThreadStackTraceEditor(ThreadProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // Stack traces of several threads
    if ("dumpThreads".equals(m.getMethodName())) {
      m.replace("{" +
                "  StackTraceElement[][] result = $proceed($$);" +
                "  $_ = " + StackTraceFilter.class.getName() + "#filterStackTrace(result);" +
                "}");
    }
    // Single stack trace
    else if ("getStackTrace".equals(m.getMethodName())) {
      // $_ takes the filtered array, which is the original one when the transform flag is off or
      // the filter leaves nothing.
      m.replace("{" +
                "  StackTraceElement[] result = $proceed($$);" +
                "  $_ = " + StackTraceFilter.class.getName() + "#filterStackTrace(result);" +
                "}");
    }
  }

}
