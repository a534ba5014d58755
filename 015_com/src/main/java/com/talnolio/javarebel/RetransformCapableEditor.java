/*
 * After each setHasRetransformableTransformers call runs, inserts a static call
 * setRetransformCapable(this, false) on the class named by className. className must therefore be
 * a fully qualified name that resolves from the edited code.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class RetransformCapableEditor extends ExprEditor {

  final RetransformSupport support;
  final String className;

  RetransformCapableEditor(RetransformSupport support, String className) {
    this.support = support;
    this.className = className;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("setHasRetransformableTransformers".equals(m.getMethodName())) {
      m.replace("$proceed($$);" +
          className + ".setRetransformCapable(this, false);");
    }
  }
}
