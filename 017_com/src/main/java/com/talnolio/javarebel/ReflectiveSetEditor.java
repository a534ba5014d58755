/*
 * Expression editor used for SerializedFieldValuesPatcher. Each read of a field named keys or
 * writeKeys first increments the counter __i. Each setObject or putObject call then looks at
 * fields[__i]: when the class is reloadable and FieldVersioning reports that field as versioned,
 * the value $3 is set on __obj by reflection, and otherwise the original call runs.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ReflectiveSetEditor extends ExprEditor {

	final SerializedFieldValuesPatcher patcher;

  ReflectiveSetEditor(SerializedFieldValuesPatcher patcher) {
    this.patcher = patcher;
  }

  public void edit(FieldAccess expr) throws CannotCompileException {
    if ("keys".equals(expr.getFieldName()) || "writeKeys".equals(expr.getFieldName())) {
      // The counter must advance before the paired setObject or putObject reads fields[__i]. The
      // names __i, fields, __obj and __isReloadableClass must resolve in the edited method, or the
      // replacement fails to compile.
      expr.replace("{" +
              "  __i++;" +
              "  $_ = $proceed();" +
              "}");
    }
  }

  public void edit(MethodCall mcall) throws CannotCompileException {
    if ("setObject".equals(mcall.getMethodName()) || "putObject".equals(mcall.getMethodName())) {
      // $3 is the call's third argument, the value to store. A null field from getField, or a
      // field that is not versioned, falls back to the original call.
      mcall.replace("{" +
              "  boolean handled = false;" +
              "  if (__isReloadableClass) {" +
              "    " + Field.class.getName() + " rf = fields[__i].getField();" +
              "    if (rf != null && " + FieldVersioning.class.getName() + "#isVersioned(rf)) {" +
              "      rf.setAccessible(true);" +
              "      rf.set(__obj, $3);" +
              "      handled = true;" +
              "    }" +
              "  }" +
              "  if (!handled) {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}");
    }
  }
}
