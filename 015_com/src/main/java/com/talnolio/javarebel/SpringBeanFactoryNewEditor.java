/*
 * Used by CxfSpringBeanFactoryProcessor to replace each construction of CXF's SpringBeanFactory in
 * the edited method with null. Other new expressions are left as they are.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;

/**
 * @see CxfSpringBeanFactoryProcessor#process(ClassPool, ClassLoader, CtClass)
 */
class SpringBeanFactoryNewEditor extends ExprEditor {

  final CxfSpringBeanFactoryProcessor owner;

  SpringBeanFactoryNewEditor(CxfSpringBeanFactoryProcessor owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void edit(NewExpr expr) throws CannotCompileException {
    if ("org.apache.cxf.service.invoker.SpringBeanFactory".equals(expr.getClassName())) {
      // The constructor is never called, and the expression yields null.
      expr.replace("$_ = null;");
    }
  }
}
