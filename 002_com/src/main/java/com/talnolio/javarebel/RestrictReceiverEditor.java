/*
 * Edits restrictReceiver calls so that a handle whose declaring class, defc, is not assignable
 * from this.accessClass is logged as a warning and returned unchanged. Any other handle goes
 * through the original call.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class RestrictReceiverEditor extends ExprEditor {

  RestrictReceiverEditor() {
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // The replacement reads this.accessClass and $1.defc, so it compiles only in a class with
    // accessClass and when $1 has defc. ReflectionAccessProcessor checks that defc exists before
    // using this editor.
    if (m.getMethodName().equals("restrictReceiver")) {
      m.replace(
            "if (!$1.defc.isAssignableFrom(this.accessClass)) {" +
            "  org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"MethodHandle\").warn(\"Bug with IBM Java: IV76884. Applying workaround.\");" +
            "  $_ = $1;" +
            "} else {" +
            "  $_ = $proceed($$);" +
            "}");
    }
  }
}
