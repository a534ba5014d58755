/*
 * Replaces each addTransformer call in the instrumented method with registering its first argument
 * as a JRebel integration processor, wrapped by ClassFileTransformerAdapter under the id
 * "eclipselinkTransformer".
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class RegisterTransformerCallEditor extends ExprEditor {

  final RegisterTransformerProcessor owner;

  RegisterTransformerCallEditor(RegisterTransformerProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall c) throws CannotCompileException {
    if ("addTransformer".equals(c.getMethodName())) {
      // The original call is dropped, so the transformer runs only through the adapter.
      c.replace("{" +
        "  IntegrationFactory.getInstance().addIntegrationProcessor(" +
        ClassFileTransformerAdapter.class.getName() + ".make($1, \"eclipselinkTransformer\")" +
        ", false);" +
        "}");

    }
  }
}
