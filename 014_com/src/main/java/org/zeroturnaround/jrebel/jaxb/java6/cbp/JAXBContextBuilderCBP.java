/*
 * Changes the build method of the processed builder class so that each JAXBContextImpl
 * construction in it is replaced by JaxbContextProxy.createProxy. The proxy factory receives the
 * original call's first constructor argument wrapped in a one-element array. A rebuild method is
 * also added to the class.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Replaces the JAXBContextImpl constructor call in build() with a factory
 * method that returns a proxy.
 */
public class JAXBContextBuilderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.java6.proxy");
    cp.importPackage("com.sun.xml.internal.bind.v2.runtime");

    ctClass.addMethod(CtNewMethod.make("public void rebuild() {return new JAXBContextImpl($0);}", ctClass));
    CtMethod methodToInstrument = ctClass.getDeclaredMethod("build");

    methodToInstrument.instrument(new ExprEditor() {
      public void edit(NewExpr ne) throws CannotCompileException {
        // The suffix match catches any class whose name ends in JAXBContextImpl; $1 is the first
        // argument of the original constructor call.
        if (ne.getClassName().endsWith("JAXBContextImpl")) {
          ne.replace("$_ = JaxbContextProxy.createProxy(new Object[]{$1});");
        }
      }
    });
  }
}
