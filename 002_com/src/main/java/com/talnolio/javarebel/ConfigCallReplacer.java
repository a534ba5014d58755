/*
 * Javassist expression editor that, when applied to compiled code, swaps every call to a method
 * named config for an empty block, so the call is dropped; calls with any other name are left as
 * they are.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ConfigCallReplacer extends ExprEditor {
  final ServerTransformer transformer;

  ConfigCallReplacer(ServerTransformer transformer) {
    this.transformer = transformer;
  }

  @Override
  public void edit(MethodCall c) throws CannotCompileException {
    if ("config".equals(c.getMethodName())) {
      c.replace("{}");
    }
  }
}
