package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Gives the bean info the jrReinitialize() that the deployer's reinitialization calls between
 * clearing and resetting the JNDI references: the bean class is reloaded, so the environment is set
 * up again from its current version.
 */
public class BeanInfoImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize() {" +
        "  org.zeroturnaround.javarebel.LoggerFactory.getInstance().productPrefix(\"Weblogic-EJB\").log(\"Reinitializing bean info: \" + getEJBName());" +
        "  if (getBeanClass() != null) org.zeroturnaround.javarebel.ReloaderFactory.getInstance().checkAndReload(getBeanClass());" +
        "}", ctClass));
  }
}
