/*
 * Javassist expression editor that rewrites each call named accept so its third argument is OR-ed
 * with 8 before the call runs.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Sets flag 8 on the third argument of accept calls.
 */
class AcceptCallEditor extends ExprEditor {
  final TransformInstrumentProcessor owner;

  AcceptCallEditor(TransformInstrumentProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if (!"accept".equals(m.getMethodName())) return;
    // $0 is the call target and $1 to $3 its arguments, so a third argument of 2 becomes 2 | 8 =
    // 10, while 10 stays 10.
    m.replace("$0.accept($1, $2, $3 | 8);");
  }
}
