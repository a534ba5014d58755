/*
 * Rewrites method calls inside an instrumented body by method name alone, whatever the receiver
 * type.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;

class LoggerCallEditor extends ExprEditor {

  final ClassInstrumentor patcher;

  LoggerCallEditor(ClassInstrumentor patcher) {
    this.patcher = patcher;
  }

  public void edit(MethodCall m) throws CannotCompileException {
    if ("getLogger".equals(m.getMethodName())) {
      // Every getLogger call is replaced so that its result is null.
      m.replace("{    $_ = null;}");
    } else if ("fine".equals(m.getMethodName()) || "warning".equals(m.getMethodName()) || "info".equals(m.getMethodName())) {
      // fine, warning and info calls pass only their first argument to the LoggerFactory
      // instance's echo. Other logging methods are left as they are.
      m.replace("{    " + LoggerFactory.class.getName() + "#getInstance().echo($1);" + "}");
    }
  }

}
