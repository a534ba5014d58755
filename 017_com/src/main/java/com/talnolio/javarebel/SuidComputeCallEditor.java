package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class SuidComputeCallEditor extends ExprEditor {

  private final SerialVersionUidProcessor owner;

  SuidComputeCallEditor(SerialVersionUidProcessor owner) {
    this.owner = owner;
  }

  /**
   * In calls to _computeSerialVersionUID, when the second argument is false, a non-null synthetic
   * value from xO replaces the result. Otherwise $proceed($$) makes the original call with the
   * same arguments.
   */
  public void edit(MethodCall c) throws CannotCompileException {
    if ("_computeSerialVersionUID".equals(c.getMethodName())) {
      c.replace(new StringBuffer()
          .append("{  Long result = null;")
          .append("  if (!$2) {")
          .append("     result = ").append((SerialVersionUidProcessor.xOClass == null ? (SerialVersionUidProcessor.xOClass = SerialVersionUidProcessor.classForName("com.talnolio.javarebel.xO")) : SerialVersionUidProcessor.xOClass).getName()).append(".getSyntheticSerialVersionUID($1);")
          .append("  }")
          .append("  if (result != null)")
          .append("    $_ = result.longValue();")
          .append("  else ")
          .append("    $_ = $proceed($$);")
          .append("}")
          .toString());
    }
  }

}
