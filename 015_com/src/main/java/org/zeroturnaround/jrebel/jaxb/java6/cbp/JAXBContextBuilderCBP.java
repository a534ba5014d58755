/*
 * Rewrites the build method so that each JAXBContextImpl it constructs is handed to
 * JaxbContextReloader together with the first constructor argument.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jaxb.java6.reload.JaxbContextReloader;

public class JAXBContextBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.java6.proxy");
    cp.importPackage("com.sun.xml.internal.bind.v2.runtime");

    // getDeclaredMethod throws NotFoundException when build is absent, so process fails instead of
    // skipping the class.
    ctClass.getDeclaredMethod("build").instrument(
        new ExprEditor() {
            public void edit(NewExpr e) throws CannotCompileException {
              if (e.getClassName().endsWith("JAXBContextImpl")) {
                // $proceed($$) runs the original constructor and stores the new object in $_. $1
                // is the first argument of that constructor call, passed wrapped in a one-element
                // array.
                e.replace("$_ = $proceed($$);" + JaxbContextReloader.class.getName() + ".contextCreated($_, new Object[]{ $1 });");
              }
            }
        }
    );

  }
}
