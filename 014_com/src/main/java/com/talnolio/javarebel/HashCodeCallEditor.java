/*
 * Replaces every call named hashCode in the edited code, whatever its owner or arguments, with
 * IdentityHelper.hash of the call's target.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class HashCodeCallEditor extends ExprEditor {

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("hashCode".equals(m.getMethodName())) {
      m.replace("$_ = " + IdentityHelper.class.getName() + ".hash($0);");
    }
  }
}
