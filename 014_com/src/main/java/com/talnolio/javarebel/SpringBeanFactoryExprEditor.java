/*
 * Replaces each new expression for the SpringBeanFactory class named below with a null result, so
 * its constructor never runs. Every other construction in the instrumented code is left as it is.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;

class SpringBeanFactoryExprEditor extends ExprEditor {
  final SpringBeanScopeProcessor processor;

  SpringBeanFactoryExprEditor(SpringBeanScopeProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void edit(NewExpr newExpr) throws CannotCompileException {
    if ("org.apache.cxf.service.invoker.SpringBeanFactory".equals(newExpr.getClassName())) {
      newExpr.replace("$_ = null;");
    }
  }
}
