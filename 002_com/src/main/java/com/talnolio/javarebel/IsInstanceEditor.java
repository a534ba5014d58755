/*
 * Makes every isInstance call in an instrumented method evaluate to true, so an instance check
 * there can no longer reject a value.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class IsInstanceEditor extends ExprEditor {

  IsInstanceEditor(MethodHandlesProcessor processor) {
    this.processor = processor;
  }

  final MethodHandlesProcessor processor;

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // The match is by method name alone, so it covers any method called isInstance, whatever its
    // declaring class or signature.
    if ("isInstance".equals(m.getMethodName())) {
      m.replace("$_ = true;");
    }
  }
}
