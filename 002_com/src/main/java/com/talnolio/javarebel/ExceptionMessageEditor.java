/*
 * Rewrites each creation of NoSuchFieldException, NoSuchMethodException or IllegalAccessException
 * built from one String message. Once the VM is booted, the message passes through
 * MethodHandleFacade.fixIbmExceptionMsg before the original constructor runs.
 * FieldInitializationProcessor chooses the method this editor walks.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;

class ExceptionMessageEditor extends ExprEditor {

  ExceptionMessageEditor(FieldInitializationProcessor processor) {
    this.processor = processor;
  }

  final FieldInitializationProcessor processor;

  @Override
  public void edit(NewExpr e) throws CannotCompileException {
    // The signature check limits the edit to the single-String constructor, because the
    // replacement reads $1 as the message.
    if ((NoSuchFieldException.class.getName().equals(e.getClassName()) ||
                 NoSuchMethodException.class.getName().equals(e.getClassName()) ||
                 IllegalAccessException.class.getName().equals(e.getClassName())) &&
                "(Ljava/lang/String;)V".equals(e.getSignature())) {
      // While VmBooted.booted is false, the message reaches the constructor unchanged.
      e.replace("String msg = $1;" +
                        "if (" + VmBooted.class.getName() + ".booted) {" +
                        "  msg = " + com.talnolio.jrebelbase.facade.MethodHandleFacade.class.getName() + ".fixIbmExceptionMsg(msg);" +
                        "}" +
                        "$_ = $proceed(msg);");
    }

  }
}
