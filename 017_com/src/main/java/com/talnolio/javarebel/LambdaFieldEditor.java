/*
 * Replaces every write to lambdaClassName in the edited code with a store of
 * LambdaSupport.fixLambdaName applied to the value being written, so the field never receives the
 * value directly.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

class LambdaFieldEditor extends ExprEditor {

  final LambdaProcessor _proc;
  static Class<?> _lambdaRegistryClass;

  LambdaFieldEditor(LambdaProcessor proc) {
    _proc = proc;
  }

  public void edit(FieldAccess access) throws CannotCompileException {
    if (access.isWriter() && "lambdaClassName".equals(access.getFieldName())) {
      StringBuffer expr = new StringBuffer();
      // $1 is the value the original assignment would have stored.
      expr.append("String name = $1;");
      expr.append("lambdaClassName = ");
      expr.append(_lambdaRegistryClass != null ? _lambdaRegistryClass.getName() : (_lambdaRegistryClass = new LambdaSupport[0].getClass().getComponentType()).getName());
      expr.append(".fixLambdaName(name);");
      access.replace(expr.toString());
    }
  }

}
