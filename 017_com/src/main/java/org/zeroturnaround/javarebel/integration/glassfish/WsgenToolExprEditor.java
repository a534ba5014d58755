/*
 * Rewrites each new java.net.URLClassLoader expression so the loader is built with its original
 * arguments, then handed to ConfigurationFactory.getInstance().addExcludeFilter. Other object
 * creations are left untouched.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;

class WsgenToolExprEditor extends ExprEditor {
  private final WsgenToolCBP cbp;

  WsgenToolExprEditor(WsgenToolCBP wsgenToolCBP) {
    this.cbp = wsgenToolCBP;
  }

  @Override
  public void edit(NewExpr e) throws CannotCompileException {
    if ("java.net.URLClassLoader".equals(e.getClassName())) {
      e.replace("{" +
          "  $_ = $proceed($$);" +
          "  ConfigurationFactory.getInstance().addExcludeFilter($_);" +
          "}");
    }
  }
}
