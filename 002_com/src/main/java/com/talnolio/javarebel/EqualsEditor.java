/*
 * InitPreBoundThreadsProcessor uses this editor to rewrite every equals call in one method.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Makes equals calls null-safe on their receiver.
 */
class EqualsEditor extends ExprEditor {

  final InitPreBoundThreadsProcessor owner;

  EqualsEditor(InitPreBoundThreadsProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("equals".equals(call.getMethodName())) {
      StringBuilder sb = new StringBuilder();
      // Because && short-circuits, $proceed runs only when the receiver $0 is non-null; a null
      // receiver gives false instead of throwing.
      sb.append("$_ = $0 != null && $proceed($$);");

      call.replace(sb.toString());
    }
  }
}
