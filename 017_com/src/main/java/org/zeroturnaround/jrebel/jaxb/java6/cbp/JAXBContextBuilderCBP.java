/*
 * Rewrites the builder's build method so that each JAXBContextImpl it constructs is handed to
 * JaxbContextReloader.contextCreated along with the first constructor argument.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jaxb.java6.reload.JaxbContextReloader;

/**
 * Bytecode processor to detect when JAXBContextImpl is newed and install reloader into it.
 * 
 */
public class JAXBContextBuilderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader c, CtClass ctClass) throws Exception {
    // Imports let the inserted source refer to classes in these packages by simple name.
    pool.importPackage("org.zeroturnaround.jrebel.jaxb.java6.proxy");
    pool.importPackage("com.sun.xml.internal.bind.v2.runtime");

    CtMethod buildMethod = ctClass.getDeclaredMethod("build");
    buildMethod.instrument(new ExprEditor() {

      public void edit(NewExpr e) throws CannotCompileException {
        // Matches any class whose name ends with JAXBContextImpl, whatever its package.
        if (e.getClassName().endsWith("JAXBContextImpl")) {
          // $proceed($$) runs the original constructor with all its arguments; $1, the first one,
          // is wrapped in an Object array.
          e.replace("$_ = $proceed($$);"
              + JaxbContextReloader.class.getName() + ".contextCreated($_, new Object[]{ $1 });");
        }
      }
    });
  }
}
