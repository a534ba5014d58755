package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrBeanDeploymentArchiveMapping: gives out the archive to bean deployment map.
 */
public class BeanDeploymentArchiveMappingCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.jboss.weld.bootstrap.JrBeanDeploymentArchiveMapping"));
    ctClass.addMethod(CtNewMethod.make("public java.util.Map jrGetBdMap() { return this.beanDeployments; }", ctClass));
  }
}
