package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the deployment info a JrDeploymentInfo: reinitializing it reloads the bean classes of all
 * its bean infos, so the deployer's following reinitialization sees their current versions.
 */
public class MBeanDeploymentInfoImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrDeploymentInfo.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize() {" +
        "  for (java.util.Iterator i = getBeanInfos().iterator(); i.hasNext(); ) {" +
        "    Class c = ((weblogic.ejb.container.interfaces.BeanInfo) i.next()).getBeanClass();" +
        "    if (c != null) org.zeroturnaround.javarebel.ReloaderFactory.getInstance().checkAndReload(c);" +
        "  }" +
        "}", ctClass));
  }
}
