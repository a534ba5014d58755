/*
 * Replaces each addTransformer call inside registerTransformer with a registration of
 * ClassFileTransformerAdapter.make(firstArgument, "eclipselinkTransformer") through
 * IntegrationFactory, so the original addTransformer call is never made.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class EclipseLinkTransformerEditor extends ExprEditor {

  final EclipseLinkTransformerProcessor _proc;
  /**
   * Caches ClassFileTransformerAdapter's Class, taken from an array's component type, so its name
   * is computed once for all edits.
   */
  static Class<?> _compclass;

  EclipseLinkTransformerEditor(EclipseLinkTransformerProcessor proc) {
    _proc = proc;
  }

  public void edit(MethodCall call) throws CannotCompileException {
    if ("addTransformer".equals(call.getMethodName())) {
      StringBuffer expr = new StringBuffer();
      expr.append("{");
      expr.append("  IntegrationFactory.getInstance().addIntegrationProcessor(");
      expr.append(_compclass != null ? _compclass.getName() : (_compclass = new ClassFileTransformerAdapter[0].getClass().getComponentType()).getName());
      // IntegrationFactory is written without a package; it resolves only because the processor
      // imports org.zeroturnaround.javarebel into the pool first.
      expr.append(".make($1, \"eclipselinkTransformer\"), false);");
      expr.append("}");

      call.replace(expr.toString());
    }
  }

}
