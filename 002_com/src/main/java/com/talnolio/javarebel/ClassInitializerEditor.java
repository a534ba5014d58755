/*
 * Rewrites every call to a method named of inside the edited code so that it gets one extra
 * trailing String argument: the package name of ReflectionFacade, written in as a literal.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReflectionFacade;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ClassInitializerEditor extends ExprEditor {
  final ClassInitializerProcessor owner;
  ClassInitializerEditor(ClassInitializerProcessor owner) {
    super();
    this.owner = owner;
  }
  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if ("of".equals(m.getMethodName())) {
      // $proceed($$, ...) keeps all the call's own arguments and appends the package string, so
      // the replacement only compiles if a method named of accepts that extra String.
      m.replace("$_ = $proceed($$, \"" + ReflectionFacade.class.getPackageName() + "\");");
    }
  }
}
