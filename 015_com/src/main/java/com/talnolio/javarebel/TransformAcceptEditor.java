/*
 * Rewrites each call to a method named accept in the edited method so that its third argument is
 * passed with bit 8 set.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * @see TransformAcceptFlagProcessor
 */
class TransformAcceptEditor extends ExprEditor {

  final TransformAcceptFlagProcessor owner;

  TransformAcceptEditor(TransformAcceptFlagProcessor owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("accept".equals(m.getMethodName())) {
      // OR keeps the existing flags: 0 becomes 8, 2 becomes 10, and 8 stays 8.
      m.replace("$0.accept($1, $2, $3 | 8);");
    }
  }
}
