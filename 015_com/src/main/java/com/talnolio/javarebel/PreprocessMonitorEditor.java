/*
 * Replaces each call to a method named preprocess so that it runs between
 * ClassTransformHooks.enterMonitor and exitMonitor. On entry it passes the call's first argument,
 * the calling object and the second argument.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * @see BytecodePreprocessorProcessor
 */
class PreprocessMonitorEditor extends ExprEditor {

  final BytecodePreprocessorProcessor owner;

  PreprocessMonitorEditor(BytecodePreprocessorProcessor owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("preprocess".equals(m.getMethodName())) {
      StringBuilder code = new StringBuilder();
      code.append("{");
      code.append("  ").append(ClassTransformHooks.class.getName()).append(".enterMonitor($1, this, $2);");
      code.append("  try {");
      code.append("    $_ = $proceed($$);");
      code.append("  }");
      // exitMonitor is in finally, so it also runs when preprocess throws. $_ receives the
      // original result unchanged.
      code.append("  finally {");
      code.append("    ").append(ClassTransformHooks.class.getName()).append(".exitMonitor($1);");
      code.append("  }");
      code.append("}");
      m.replace(code.toString());
    }
  }
}
