package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrBeanDeployment, the steps a rescan runs on one bean deployment: read beans.xml again into
 * the enablement, add the archive's EJB descriptors, run specialization again and fire the lifecycle
 * events of a changed bean.
 */
public class BeanDeploymentCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.jboss.weld.bootstrap.JrBeanDeployment"));
    ctClass.addMethod(CtNewMethod.make("public void jrUpdateBeansXml() { createEnablement(); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrUpdateEjbs() {"
        + "  Object descriptors = this.beanManager.getServices().get(org.jboss.weld.ejb.EjbDescriptors.class);"
        + "  if (descriptors instanceof org.zeroturnaround.javarebel.weld.JrEJbDescriptors) {"
        + "    ((org.zeroturnaround.javarebel.weld.JrEJbDescriptors) descriptors).addAll(this.beanDeploymentArchive.getEjbs());"
        + "  }"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrDeploySpecialized() { this.beanDeployer.deploySpecialized(); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrFireBeanEvents(Object bean) {"
        + "  java.util.Set beans = java.util.Collections.singleton(bean);"
        + "  this.beanDeployer.processInjectionTargetEvents(beans);"
        + "  this.beanDeployer.processProducerEvents(beans);"
        + "  this.beanDeployer.containerLifecycleEvents.fireProcessBean(this.beanManager, (javax.enterprise.inject.spi.Bean) bean);"
        + "}", ctClass));
  }
}
