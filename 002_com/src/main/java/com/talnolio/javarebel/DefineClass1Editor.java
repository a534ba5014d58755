/*
 * DefineClassProcessor2 applies this editor to the defineClass method it located, sending each
 * defineClass1 call there to the added seven-parameter jrDefineClass instead.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Redirects defineClass1 calls to the added jrDefineClass method.
 */
class DefineClass1Editor extends ExprEditor {

  final DefineClassProcessor2 owner;

  DefineClass1Editor(DefineClassProcessor2 owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("defineClass1".equals(call.getMethodName())) {
      StringBuilder sb = new StringBuilder();
      // Arguments pass through $$ as they are, relying on jrDefineClass having defineClass1's
      // parameter order.
      sb.append("$_ = jrDefineClass($$);");

      call.replace(sb.toString());
    }
  }
}
