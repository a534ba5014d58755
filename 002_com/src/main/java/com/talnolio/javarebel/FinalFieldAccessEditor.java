/*
 * Replaces each isFinal call so that it yields false when this.accessMode equals the given
 * expression, and otherwise calls the original.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class FinalFieldAccessEditor extends ExprEditor {

  /**
   * Java source spliced as written into the comparison, either a constant name or the literal 16.
   * It must compile inside the edited class.
   */
  final String accessModeExpr;

  FinalFieldAccessEditor(String accessModeExpr) {
    this.accessModeExpr = accessModeExpr;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("isFinal".equals(m.getMethodName())) {
      m.replace("if (this.accessMode == " + accessModeExpr + ")  $_ = false;" +
                        "else  $_ = $proceed($$);");
    }
  }
}
