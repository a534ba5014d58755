/*
 * Rewrites each addTransformer call in the method it instruments. The transformer argument is
 * first registered with JRebel as a bytecode processor tagged "bytemanTransformer". It is then
 * wrapped in FilteringTransformer and handed to the original call.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class AddTransformerCallEditor extends ExprEditor {

  final PremainAddTransformerProcessor owner;

  AddTransformerCallEditor(PremainAddTransformerProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall c) throws CannotCompileException {
    if ("addTransformer".equals(c.getMethodName())) {
      // The replacement reassigns $1 before $_ = $proceed($$), so the original addTransformer runs
      // with the filtering wrapper rather than the raw transformer.
      c.replace("{" +
        "  IntegrationFactory.getInstance().addIntegrationProcessor(" +
        ClassFileTransformerAdapter.class.getName() + ".make($1, \"bytemanTransformer\")" +
        ", false);" +
        "  $1 = new " + FilteringTransformer.class.getName() + "($1);" +
        "  $_ = $proceed($$);" +
        "}");
    }
  }
}
