/*
 * Rewrites each accept call to keep its receiver and first two arguments but OR 8 into the third,
 * so that bit is always set. For example, a value of 2 becomes 10, and 8 stays 8.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class TransformAcceptCallEditor extends ExprEditor {

  final ClassLoaderTransformProcessor processor;

  TransformAcceptCallEditor(ClassLoaderTransformProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("accept".equals(m.getMethodName())) {
      m.replace("$0.accept($1, $2, $3 | 8);");
    }
  }
}
