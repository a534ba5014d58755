/*
 * Patches build() so each JAXBContextImpl it constructs is passed, right after construction, to
 * JaxbContextReloader.contextCreated along with build's first argument wrapped in a one-element
 * array. If build is missing, getDeclaredMethod throws and nothing is instrumented.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JaxbContextReloader;

public class JAXBContextBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.ibm.proxy");
    cp.importPackage("com.ibm.jtc.jax.xml.bind.v2.runtime");
    
    CtMethod build = ctClass.getDeclaredMethod("build");
    build.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        // endsWith matches any class whose simple name ends in JAXBContextImpl, whatever its
        // package.
        if (e.getClassName().endsWith("JAXBContextImpl")) {
          e.replace("$_ = $proceed($$);" +
                    JaxbContextReloader.class.getName() + ".contextCreated($_, new Object[]{ $1 });");
        }
      }
    });
  }
  
}
