/*
 * Finds object creations of classes whose names extend the instrumented class's name, such as
 * Outer$1 for Outer. It registers a new ClassInstrumentor for each as a boot class processor, so
 * those classes are rewritten when they load.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.IntegrationFactory;

class NewExpressionEditor extends ExprEditor {

  final CtClass targetClass;

  final ClassInstrumentor processor;

  NewExpressionEditor(ClassInstrumentor processor, CtClass clazz) {
    this.processor = processor;
    this.targetClass = clazz;
  }

  public void edit(NewExpr e) throws CannotCompileException {
    // The class itself is excluded, so creating another instance of it registers nothing.
    if (e.getClassName().startsWith(targetClass.getName()) && !e.getClassName().equals(targetClass.getName())) {
      IntegrationFactory.getInstance().addBootClassProcessor(e.getClassName(), new ClassInstrumentor());
    }
  }
}
