package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.WinkHelper;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches Wink's DeploymentConfiguration: each user application that it is given is watched, so a
 * reload of the application class or of its resource and provider classes rebuilds the servlets of
 * that servlet context. Wink's own system applications are not watched, and a failure to watch is
 * logged without stopping the deployment.
 */
public class DeploymentConfigurationCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("addApplication").insertAfter(
        "if (!$2) {" +
        "  try {" +
        "    " + WinkHelper.class.getName() + ".watchApplication(getServletContext(), $1);" +
        "  } catch (Throwable t) {" +
        "    org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Apache-Wink\").error(t);" +
        "  }" +
        "}");
  }
}
