package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Implements JrWeldBootstrap on Weld's startup: jrDeployBeans() creates and deploys the beans of the
 * bean deployments again. Once initialization ends, a Weld2Reloader is made for the deployment and added
 * to the services of every bean manager.
 */
public class WeldStartupCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.jboss.weld.bootstrap.JrWeldBootstrap"));
    ctClass.addMethod(CtNewMethod.make("public org.jboss.weld.bootstrap.spi.Deployment jrGetDeployment() { return this.deployment; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public java.util.Map jrGetBdMap() {"
        + "  return ((org.jboss.weld.bootstrap.JrBeanDeploymentArchiveMapping) (Object) this.bdaMapping).jrGetBdMap();"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrDeployBeans() {"
        + "  java.util.Collection deployments = getBeanDeployments();"
        + "  for (java.util.Iterator i = deployments.iterator(); i.hasNext(); ) {"
        + "    ((org.jboss.weld.bootstrap.BeanDeployment) i.next()).createBeans(this.environment);"
        + "  }"
        + "  for (java.util.Iterator i = deployments.iterator(); i.hasNext(); ) {"
        + "    ((org.jboss.weld.bootstrap.BeanDeployment) i.next()).deploySpecialized(this.environment);"
        + "  }"
        + "  for (java.util.Iterator i = deployments.iterator(); i.hasNext(); ) {"
        + "    ((org.jboss.weld.bootstrap.BeanDeployment) i.next()).deployBeans(this.environment);"
        + "  }"
        + "}", ctClass));
    CtMethod endInitializationMethod = JavassistUtil.getFirstExistingMethod(ctClass, "endInitialization");
    if (endInitializationMethod != null) {
      endInitializationMethod.insertAfter("{ org.zeroturnaround.jrebel.weld2.Weld2Reloader jrReloader = new org.zeroturnaround.jrebel.weld2.Weld2Reloader(new org.zeroturnaround.jrebel.weld2.helper.BootstrapHelper(this));"
          + "  jrReloader.setWeldManager(this.deploymentManager);"
          + "  for (java.util.Iterator i = getBeanDeployments().iterator(); i.hasNext(); ) {"
          + "    ((org.jboss.weld.bootstrap.BeanDeployment) i.next()).getBeanManager().getServices().add(org.zeroturnaround.jrebel.weld2.Weld2Reloader.class, jrReloader);"
          + "  } }");
    }
  }
}
