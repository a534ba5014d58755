/*
 * Turns reads of the className and methodName fields into calls to getClassName and getMethodName.
 * StackWalkerFrameImplProcessor rewrites those getters' results, so toStackTraceElement reports
 * the same renamed values.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

class StackWalkerFrameImplFieldEditor extends ExprEditor {

  final StackWalkerFrameImplProcessor processor;

  StackWalkerFrameImplFieldEditor(StackWalkerFrameImplProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(FieldAccess m) throws CannotCompileException {
    // Writes to these fields are left as they are.
    if (m.isReader() && "className".equals(m.getFieldName())) {
      m.replace("$_ = getClassName();");
    } else if (m.isReader() && "methodName".equals(m.getFieldName())) {
      m.replace("$_ = getMethodName();");
    }
  }

}
