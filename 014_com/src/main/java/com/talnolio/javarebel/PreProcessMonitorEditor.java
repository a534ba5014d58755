/*
 * Expression editor that replaces each call to a method named doPreProcess with a block that calls
 * ClassTransformer.enterMonitor, then the original call, then ClassTransformer.exitMonitor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PreProcessMonitorEditor extends ExprEditor {

  final DefineClassMonitorProcessor owner;

  PreProcessMonitorEditor(DefineClassMonitorProcessor c) {
    this.owner = c;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // Matching is by method name only, whatever the declaring class or parameter list.
    if ("doPreProcess".equals(m.getMethodName())) {
      // $2 is the call's second argument, $proceed($$) repeats the original call with its own
      // arguments, and $_ carries its result back to the caller.
      m.replace("{" + ClassTransformer.class.getName() + ".enterMonitor($2);"
              +"  $_ = $proceed($$);"
              +""+ClassTransformer.class.getName()+".exitMonitor($2);"
              + "}");
    }
  }
};
