/*
 * DefineClassProcessor2 runs this editor over the eight-parameter defineClass. It turns each
 * defineClass0 call there into a call to the ten-parameter jrDefineClass it has just added.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Redirects defineClass0 calls to the added jrDefineClass method.
 */
class DefineClass0ReplaceEditor extends ExprEditor {

  final DefineClassProcessor2 owner;

  DefineClass0ReplaceEditor(DefineClassProcessor2 owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("defineClass0".equals(call.getMethodName())) {
      StringBuilder sb = new StringBuilder();
      // $$ forwards the call's arguments unchanged, so jrDefineClass must take exactly the
      // replaced call's parameter list.
      sb.append("$_ = jrDefineClass($$);");
      call.replace(sb.toString());
    }
  }
}
