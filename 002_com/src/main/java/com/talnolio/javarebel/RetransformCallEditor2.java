/*
 * Redirects every retransformClasses0 call in the edited method to jrRetransformClasses0, the
 * static wrapper that RetransformProcessor adds to the same class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class RetransformCallEditor2 extends ExprEditor {
  final RetransformProcessor processor;
  RetransformCallEditor2(RetransformProcessor processor) {
    super();
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall methodCall) throws CannotCompileException {
    if ("retransformClasses0".equals(methodCall.getMethodName())) {
      // $$ forwards the call's arguments unchanged. jrRetransformClasses0 is named without a
      // class, so it must already exist in this class when the replacement compiles.
      methodCall.replace("jrRetransformClasses0($$);");
    }
  }
}
