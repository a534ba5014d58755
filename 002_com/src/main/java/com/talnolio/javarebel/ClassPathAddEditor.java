/*
 * Skips each add call whose argument, cast to File, has a path ending in "jrebel.jar"; all other
 * add calls run as before.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ClassPathAddEditor extends ExprEditor {

  final SystemClassPathProcessor owner;

  ClassPathAddEditor(SystemClassPathProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall c) throws CannotCompileException {
    if ("add".equals(c.getMethodName())) {
      // When the call is skipped, $_ is never assigned, so the expression yields its type's
      // default value.
      c.replace("if (!((java.io.File)$1).getPath().endsWith(\"jrebel.jar\")) {" +
        "  $_ = $proceed($$);" +
        "}");
    }
  }
}
