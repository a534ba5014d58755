/*
 * Rewrites each write to a field named lambdaClassName: the value written is passed with the
 * object's targetClass to IdentityHelper.fixLambdaName, and that result is stored.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

class LambdaClassNameEditor extends ExprEditor {

  @Override
  public void edit(FieldAccess fa) throws CannotCompileException {
    if (fa.isWriter() && "lambdaClassName".equals(fa.getFieldName())) {
      fa.replace(
        "String name = $1;" +
        "lambdaClassName = " + IdentityHelper.class.getName() + ".fixLambdaName(targetClass, name);"
      );
    }
  }

}
