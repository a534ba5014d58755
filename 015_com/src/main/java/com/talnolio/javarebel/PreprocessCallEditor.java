/*
 * Wraps each preprocess call with ReloadMonitor enter and exit keyed by its first argument,
 * passing the enclosing object and the second argument to enterMonitor. The exit runs in finally,
 * so it happens even when preprocess throws, and $proceed($$) keeps the original arguments and
 * result.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PreprocessCallEditor extends ExprEditor {

  final BytecodePreprocessorProcessor processor;

  PreprocessCallEditor(BytecodePreprocessorProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("preprocess".equals(m.getMethodName())) {
      m.replace("{" +
          "  " + ReloadMonitor.class.getName() + ".enterMonitor($1, this, $2);" +
          "  try {" +
          "    $_ = $proceed($$);" +
          "  }" +
          "  finally {" +
          "    " + ReloadMonitor.class.getName() + ".exitMonitor($1);" +
          "  }" +
          "}");
    }
  }
}
