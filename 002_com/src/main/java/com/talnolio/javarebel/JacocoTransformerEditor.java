/*
 * Replaces each addTransformer call in the instrumented method with registering its first
 * argument, wrapped by ClassFileTransformerAdapter under the id "jacoco", as a JRebel integration
 * processor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class JacocoTransformerEditor extends ExprEditor {

  final JacocoPremainProcessor owner;

  JacocoTransformerEditor(JacocoPremainProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall c) throws CannotCompileException {
    if ("addTransformer".equals(c.getMethodName())) {
      // The original call is not kept, so the transformer runs only through JRebel.
      c.replace("{" +
        "  IntegrationFactory.getInstance().addIntegrationProcessor(" +
        ClassFileTransformerAdapter.class.getName() + ".make($1, \"jacoco\")" +
        ", false);" +
        "}");
    }
  }
}
