/*
 * Replaces each isFinal call with one that receives the instrumented object's own getModifiers()
 * result, so the original argument is discarded.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class IsFinalCallEditor extends ExprEditor {

  final FinalFieldTypeProcessor processor;

  IsFinalCallEditor(FinalFieldTypeProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // Calls are matched by name only, so every isFinal call in the method is rewritten.
    if (m.getMethodName().equals("isFinal")) {
      m.replace("$_ = $proceed(getModifiers());");
    }
  }
}
