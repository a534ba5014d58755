/*
 * An ExprEditor that rewrites new expressions of classes ending in JAXBContextImpl so that the
 * created context goes to JaxbContextReloader.contextCreated. Unlike the builder processor, it
 * passes the full constructor argument array ($args).
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.jrebel.jaxb.java6.reload.JaxbContextReloader;

class JAXBContextImplInstrumenter extends ExprEditor {

  final JAXBContextFactoryCBP factory;

  JAXBContextImplInstrumenter(JAXBContextFactoryCBP factory) {
    this.factory = factory;
  }

  public void edit(NewExpr e) throws CannotCompileException {
    if (e.getClassName().endsWith("JAXBContextImpl")) {
      JAXBContextFactoryCBP.log.trace("Instrumenting!");
      e.replace("$_ = $proceed($$);" + JaxbContextReloader.class.getName() + ".contextCreated($_, $args);");
    }
  }
}
