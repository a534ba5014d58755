/*
 * Replaces each addTransformer call in an edited method with a registration of that call's
 * transformer argument as an IntegrationFactory integration processor, adapted by
 * ClassFileTransformerAdapter.make under the name eclipselinkTransformer.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class EclipseLinkCallEditor extends ExprEditor {

  final EclipseLinkProcessor processor;
  
  EclipseLinkCallEditor(EclipseLinkProcessor processor) {
    this.processor = processor;
  }
  
  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if ("addTransformer".equals(call.getMethodName())) {
      // $1 is the first argument of the replaced call, and IntegrationFactory is written without
      // its package, so the processor must import that package into the pool before instrumenting.
      String code =
        "{" +
        "  IntegrationFactory.getInstance().addIntegrationProcessor(" + ClassFileTransformerAdapter.class.getName() + ".make($1, \"eclipselinkTransformer\"), false);" + 
        "}";
      call.replace(code);
    }
  }
  
}
