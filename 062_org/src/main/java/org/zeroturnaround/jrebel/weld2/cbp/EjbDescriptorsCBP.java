package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Marks Weld's EJB descriptors as JrEJbDescriptors, through which a rescan adds the archive's EJBs.
 */
public class EjbDescriptorsCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.weld.JrEJbDescriptors"));
  }
}
