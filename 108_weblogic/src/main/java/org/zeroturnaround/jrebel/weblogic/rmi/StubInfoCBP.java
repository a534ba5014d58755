package org.zeroturnaround.jrebel.weblogic.rmi;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * The stub information is built from the remote class and interfaces it is handed: they are
 * reloaded first.
 */
public class StubInfoCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    WeblogicUtil.reloadClassArguments(ctClass);
  }
}
