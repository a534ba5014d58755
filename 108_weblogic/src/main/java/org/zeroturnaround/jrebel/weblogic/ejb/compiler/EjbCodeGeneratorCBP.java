package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * The EJB code generator writes the wrapper classes from the bean class and its interfaces
 * (read by reflection): the classes it is handed are reloaded first, so a regenerated wrapper has
 * the interface methods added since.
 */
public class EjbCodeGeneratorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    WeblogicUtil.reloadClassArguments(ctClass);
  }
}
