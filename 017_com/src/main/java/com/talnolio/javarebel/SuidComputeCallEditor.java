/*
 * Replaces each call named _computeSerialVersionUID. When the boolean second argument is false, it
 * first asks xO.getSyntheticSerialVersionUID and uses a non-null result. Otherwise, including
 * whenever the flag is true, the original call runs with all its arguments.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class SuidComputeCallEditor extends ExprEditor {

  private final SerialVersionUidProcessor owner;

  SuidComputeCallEditor(SerialVersionUidProcessor owner) {
    this.owner = owner;
  }

  public void edit(MethodCall c) throws CannotCompileException {
    if ("_computeSerialVersionUID".equals(c.getMethodName())) {
      c.replace("{  Long result = null;"
          + "  if (!$2) {"
          + "     result = " + (SerialVersionUidProcessor.xOClass == null ? (SerialVersionUidProcessor.xOClass = SerialVersionUidProcessor.classForName("com.talnolio.javarebel.xO")) : SerialVersionUidProcessor.xOClass).getName() + ".getSyntheticSerialVersionUID($1);"
          + "  }"
          + "  if (result != null)"
          + "    $_ = result.longValue();"
          + "  else "
          + "    $_ = $proceed($$);"
          + "}");
    }
  }

}
