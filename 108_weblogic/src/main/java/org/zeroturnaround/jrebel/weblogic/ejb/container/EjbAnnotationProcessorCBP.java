package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * The EJB annotation processor (run again by the EjbDescriptorReaderImpl rescan) reads the bean
 * classes it is handed: they are reloaded first, so their current annotations are read.
 */
public class EjbAnnotationProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    WeblogicUtil.reloadClassArguments(ctClass);
  }
}
