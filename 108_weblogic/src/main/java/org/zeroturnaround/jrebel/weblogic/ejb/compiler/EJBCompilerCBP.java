package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Makes the EJB compiler a JrEJBCompiler: a changed class asks for the generated EJB classes to be
 * generated again on the next compile, which the deployer's reinitialization runs; each compile
 * pass marks that done.
 */
public class EJBCompilerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrEJBCompiler.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public void jrClassChanged(Class klass) {" +
        "  org.zeroturnaround.javarebel.LoggerFactory.getInstance().productPrefix(\"Weblogic-EJB\").log(\"EJB class changed: \" + klass.getName());" +
        "  " + WeblogicUtil.class.getName() + ".markGenerationNeeded();" +
        "}", ctClass));
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if ("compileEJB".equals(methods[i].getName())) {
        methods[i].insertAfter(WeblogicUtil.class.getName() + ".generationDone();");
      }
    }
  }
}
