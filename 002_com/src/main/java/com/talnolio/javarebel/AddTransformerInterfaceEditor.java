/*
 * Replaces each addTransformer call in the instrumented method with a registration of its first
 * argument, cast to ClassBytecodeProcessor, as a JRebel integration processor. The original call
 * is dropped.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

class AddTransformerInterfaceEditor extends ExprEditor {

  final ProcessorInterfaceAdder owner;

  AddTransformerInterfaceEditor(ProcessorInterfaceAdder owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall c) throws CannotCompileException {
    if ("addTransformer".equals(c.getMethodName())) {
      // The cast only succeeds when the argument's class implements ClassBytecodeProcessor, which
      // ProcessorInterfaceAdder adds before it instruments premain.
      c.replace("{" +
                "  IntegrationFactory.getInstance().addIntegrationProcessor(" +
                "(" + ClassBytecodeProcessor.class.getName() + ")" +
                "$1, false);" +
                "}");

    }
  }
}
