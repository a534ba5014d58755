/*
 * Replaces each addTransformer call inside premain with a registration of
 * ClassFileTransformerAdapter.make(firstArgument, "jbossaop") through IntegrationFactory, so the
 * original addTransformer call is no longer made.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class JbossAopTransformerEditor extends ExprEditor {

  final JbossAopProcessor _proc;
  /**
   * Caches ClassFileTransformerAdapter's Class, taken from an array's component type, so its name
   * is computed once.
   */
  static Class<?> _compclass;

  JbossAopTransformerEditor(JbossAopProcessor proc) {
    _proc = proc;
  }

  public void edit(MethodCall call) throws CannotCompileException {
    if ("addTransformer".equals(call.getMethodName())) {
      StringBuffer expr = new StringBuffer();
      expr.append("{");
      expr.append("  IntegrationFactory.getInstance().addIntegrationProcessor(");
      expr.append(_compclass != null ? _compclass.getName() : (_compclass = new ClassFileTransformerAdapter[0].getClass().getComponentType()).getName());
      expr.append(".make($1, \"jbossaop\"), false);");
      expr.append("}");

      call.replace(expr.toString());
    }
  }

}
