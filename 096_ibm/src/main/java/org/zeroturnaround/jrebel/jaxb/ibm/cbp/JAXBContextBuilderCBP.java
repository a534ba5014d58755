/*
 * Rewrites the build method of the processed class so that each JAXBContextImpl it constructs is
 * passed to JaxbContextReloader.contextCreated, which registers the new context for later
 * rebuilding.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JaxbContextReloader;

public class JAXBContextBuilderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the replacement source below use proxy and runtime types by short name.
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.ibm.proxy");
    cp.importPackage("com.ibm.jtc.jax.xml.bind.v2.runtime");

    CtMethod method = ctClass.getDeclaredMethod("build");

    method.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith("JAXBContextImpl")) {
          // $proceed($$) keeps the original construction, and $1, its first argument, is saved in
          // a one-element array that later rebuilds reuse.
          e.replace("$_ = $proceed($$);" + JaxbContextReloader.class.getName()
              + ".contextCreated($_, new Object[]{ $1 });");
        }
      }
    });
  }

}
