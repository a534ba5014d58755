/*
 * Erases every read or write of the s_transformer field in the code it instruments.
 * AgentBootstrapProcessor2 applies it to the static initializer.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

class FieldAccessRemover extends ExprEditor {
  final AgentBootstrapProcessor2 owner;

  FieldAccessRemover(AgentBootstrapProcessor2 owner) {
    this.owner = owner;
  }

  @Override
  public void edit(FieldAccess f) throws CannotCompileException {
    if ("s_transformer".equals(f.getFieldName())) {
      // An empty replacement drops the access expression.
      f.replace("");
    }
  }
}
