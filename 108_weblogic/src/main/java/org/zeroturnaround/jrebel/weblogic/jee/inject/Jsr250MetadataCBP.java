package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * The JSR-250 metadata of a class (its lifecycle callbacks and resources) is built from the class
 * it is handed: the class is reloaded first, so the metadata rebuilt after a reload is current.
 */
public class Jsr250MetadataCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    WeblogicUtil.reloadClassArguments(ctClass);
  }
}
