/*
 * Bytecode processor that adds a rebuild method to the target class and instruments its build
 * method with a JAXBContextBuilderEditor. It returns early when rebuild is already declared, so a
 * second pass adds no duplicate method. A missing build method makes getDeclaredMethod throw out
 * of process.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JAXBContextBuilderCBP extends JavassistClassBytecodeProcessor {
    
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "rebuild")) {
      return;
    }
    // These imports let the compiled method source name JAXBContextImpl and proxy classes by
    // simple name.
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.endorsed.proxy");
    cp.importPackage("com.sun.xml.bind.v2.runtime");
    CtMethod method = CtNewMethod.make("public void rebuild() {return new JAXBContextImpl($0);}", ctClass);
    ctClass.addMethod(method);
    CtMethod insert = ctClass.getDeclaredMethod("build");
    insert.instrument(new JAXBContextBuilderEditor(this));
  }

}
