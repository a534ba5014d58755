/*
 * Wraps each doPreProcess call in ReloadMonitor enter and exit calls keyed by the call's second
 * argument.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class DoPreProcessCallEditor extends ExprEditor {

  final DefineClassPreProcessor processor;

  DoPreProcessCallEditor(DefineClassPreProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("doPreProcess".equals(m.getMethodName())) {
      // $proceed($$) keeps the original arguments and result. exitMonitor sits in finally, so the
      // monitor is left even when doPreProcess throws. The "this" passed is the object whose
      // method contains the call.
      m.replace("{" +
          "  " + ReloadMonitor.class.getName() + ".enterMonitor($2, this, $1);" +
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
