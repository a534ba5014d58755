/*
 * Expression editor that rewrites every new expression creating CXF's SpringBeanFactory so that
 * its result ($_) is null. Allocations of any other class are left unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;

class SpringBeanFactoryEditor extends ExprEditor {
  
  final SetScopeInstrumenter owner;

  SpringBeanFactoryEditor(SetScopeInstrumenter owner) {
    this.owner = owner;
  }

  @Override
  public void edit(NewExpr e) throws CannotCompileException {
    if ("org.apache.cxf.service.invoker.SpringBeanFactory".equals(e.getClassName())) {
      e.replace("$_ = null;");
    }
  }

}
