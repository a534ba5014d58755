package org.zeroturnaround.jrebel.wink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Patches the Liberty JAX-RS 2.0 server factory: the endpoint creates a new server with it when the
 * patched IBMRestServlet recreates a rescanned endpoint, and the resource classes are reloaded
 * before the server is built from them.
 */
public class LibertyJaxRsServerFactoryBeanCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod create = JavassistUtil.getDeclaredMethod(ctClass, "create");
    if (create != null) {
      create.insertBefore(
          "org.zeroturnaround.javarebel.integration.util.ReloaderUtil.checkAndReload(getResourceClasses());");
    }
  }
}
