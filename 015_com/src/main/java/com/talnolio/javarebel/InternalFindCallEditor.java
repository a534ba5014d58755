/*
 * Wraps each transform call with ReloadMonitor enter and exit keyed by the call's second argument,
 * passing the enclosing object and the fifth argument to enterMonitor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class InternalFindCallEditor extends ExprEditor {

  final InternalFindProcessor processor;

  InternalFindCallEditor(InternalFindProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("transform".equals(m.getMethodName())) {
      // exitMonitor sits in finally, so a throwing transform still leaves the monitor.
      // $proceed($$) keeps the call's arguments and assigns its result.
      m.replace("{" +
          "  " + ReloadMonitor.class.getName() + ".enterMonitor($2, this, $5);" +
          "  try {" +
          "    $_ = $proceed($$);" +
          "  }" +
          "  finally {" +
          "    " + ReloadMonitor.class.getName() + ".exitMonitor($2);" +
          "  }" +
      "}");
    }
  }
}
