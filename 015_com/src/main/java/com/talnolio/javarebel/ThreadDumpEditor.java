/*
 * Wraps each dumpThreads call in Thread.getAllStackTraces so the array of per-thread traces goes
 * through StackTraceFilter.filterStackTrace.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ThreadDumpEditor extends ExprEditor {

  final ThreadProcessor processor;

  ThreadDumpEditor(ThreadProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // Stack traces of several threads
    if ("dumpThreads".equals(m.getMethodName())) {
      // Class#method is Javassist's form for a static call; the filter returns its input unchanged
      // when stack trace transformation is off.
      m.replace("{" +
                "  StackTraceElement[][] result = $proceed($$);" +
                "  $_ = " + StackTraceFilter.class.getName() + "#filterStackTrace(result);" +
                "}");
    }
  }

}
