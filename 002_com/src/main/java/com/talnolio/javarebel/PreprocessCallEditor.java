/*
 * Expression editor used by FindClassPreprocessor that wraps each preprocess call in a
 * ClassTransformHooks enterMonitor and exitMonitor pair.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Wraps preprocess calls with ClassTransformHooks enter and exit monitor calls.
 */
class PreprocessCallEditor extends ExprEditor {
  final FindClassPreprocessor owner;

  PreprocessCallEditor(FindClassPreprocessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if (!"preprocess".equals(m.getMethodName())) return;
    // Unlike DoPreProcessEditor, the key is the first argument. enterMonitor gets $1, the calling
    // object and $2, and the finally block calls exitMonitor($1) even if preprocess throws.
    m.replace("{" +
        "  " + ClassTransformHooks.class.getName() + ".enterMonitor($1, this, $2);" +
        "  try {" +
        "    $_ = $proceed($$);" +
        "  }" +
        "  finally {" +
        "    " + ClassTransformHooks.class.getName() + ".exitMonitor($1);" +
        "  }" +
        "}");
  }
}
