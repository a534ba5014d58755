/*
 * Changes a JAXB context builder so that build() returns a proxy instead of a bare
 * JAXBContextImpl. It also adds a rebuild() method. The imports make JaxbContextProxy and
 * JAXBContextImpl resolvable by simple name in the generated source.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JAXBContextBuilderCBP extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.endorsed.proxy");
    cp.importPackage("com.sun.xml.bind.v2.runtime");

    // Add method rebuild() that will create the new context instance
    CtMethod rebuild = CtNewMethod.make(
      "public void rebuild() {" +
        "return new JAXBContextImpl($0);" +
      "}", ctClass
    );
    ctClass.addMethod(rebuild);

    // Wrap the context instance into smart proxy in build() (change return value)
    CtMethod m = ctClass.getDeclaredMethod("build");
    m.instrument(new ExprEditor() {
      public void edit(NewExpr newExpr) throws CannotCompileException {
        // The suffix match catches JAXBContextImpl without depending on its package name.
        if(newExpr.getClassName().endsWith("JAXBContextImpl")) {
          // $_ becomes the value of the new-expression, so build() returns the proxy. Only the
          // first constructor argument ($1) is passed on, so JaxbContextFactory later looks for a
          // one-parameter JAXBContextImpl constructor.
          newExpr.replace("$_ = JaxbContextProxy.createProxy(new Object[]{$1});");
        }
      }
    });
  }

}
