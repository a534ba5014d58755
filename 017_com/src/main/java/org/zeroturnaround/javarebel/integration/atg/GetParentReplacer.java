/*
 * When given to CtMethod.instrument, this rewrites each call to a method named getParent so that
 * its result is null, and leaves every other call unchanged.
 */
package org.zeroturnaround.javarebel.integration.atg;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

// Replaces getParent() calls with null.
class GetParentReplacer extends ExprEditor {
  private final AtgReusableClassLoaderCBP cbp;

  GetParentReplacer(AtgReusableClassLoaderCBP cbp) {
    this.cbp = cbp;
  }

  public void edit(MethodCall e) throws CannotCompileException {
    // The match is by name alone, whatever the receiver or parameters.
    if ("getParent".equals(e.getMethodName())) {
      e.replace("$_ = null;");
    }
  }
}
