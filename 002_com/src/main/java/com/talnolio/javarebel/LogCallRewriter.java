/*
 * Rewrites every call to any method named log into a call to fine on targetName, passing the
 * original call's second and third arguments.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class LogCallRewriter extends ExprEditor {
  final String targetName;
  
  LogCallRewriter(String targetName) {
    this.targetName = targetName;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("log".equals(call.getMethodName())) {
      call.replace(targetName + ".fine($2, $3);");
    }
  }
}
