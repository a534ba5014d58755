package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Destroys the reloader of the deployment when the Weld container shuts down.
 */
public class WeldRuntimeCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod shutdownMethod = JavassistUtil.getFirstExistingMethod(ctClass, "shutdown");
    if (shutdownMethod != null) {
      shutdownMethod.insertBefore("{ org.zeroturnaround.jrebel.weld2.Weld2Reloader jrReloader = org.zeroturnaround.jrebel.weld2.Weld2Reloader.getInstance(this.deploymentManager);"
          + "  if (jrReloader != null) jrReloader.destroy(); }");
    }
  }
}
