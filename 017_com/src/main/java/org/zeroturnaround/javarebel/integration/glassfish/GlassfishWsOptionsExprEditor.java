/*
 * Rewrites each creation of a java.net.URLClassLoader in the edited code. The loader is still
 * built with the same arguments, then passed to
 * ConfigurationFactory.getInstance().addExcludeFilter before the expression yields it.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;

class GlassfishWsOptionsExprEditor extends ExprEditor {
  private final GlassfishWsOptionsCBP cbp;

  GlassfishWsOptionsExprEditor(GlassfishWsOptionsCBP glassfishWsOptionsCBP) {
    this.cbp = glassfishWsOptionsCBP;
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
