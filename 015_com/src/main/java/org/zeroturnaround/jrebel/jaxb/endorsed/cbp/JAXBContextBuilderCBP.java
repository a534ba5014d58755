/*
 * Rewrites the context builder's build method so that each object created from a class whose name
 * ends in JAXBContextImpl is passed to the reloader right after construction. The new object is
 * still assigned as before, and the reloader also receives the constructor's first argument
 * wrapped in a one-element array. If no method named build exists, getDeclaredMethod throws and
 * the exception leaves process.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jaxb.endorsed.reload.JaxbContextReloader;

public class JAXBContextBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Reports every JAXBContextImpl created in build() to the reloader.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source resolve short names from both packages.
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.endorsed.proxy");
    cp.importPackage("com.sun.xml.bind.v2.runtime");

    CtMethod buildMethod = ctClass.getDeclaredMethod("build");
    buildMethod.instrument(
        new ExprEditor() {
          @Override
          public void edit(NewExpr e) throws CannotCompileException {
            // Matching on the name suffix covers any package that declares a class with this
            // simple name.
            if (e.getClassName().endsWith("JAXBContextImpl")) {
              // $1 is only the constructor's first argument, unlike the factory patch, which
              // passes all of $args.
              e
                  .replace("$_ = $proceed($$);" + JaxbContextReloader.class.getName() + ".contextCreated($_, new Object[]{ $1 });");
            }
          }
        });
  }

}
