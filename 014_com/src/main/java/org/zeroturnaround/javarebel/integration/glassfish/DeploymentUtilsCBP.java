/*
 * Patches a utility's getClassLoader so that every non-null loader it returns has plugins and
 * reloading turned off.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DeploymentUtilsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod createDeploymentClassLoader = ctClass.getDeclaredMethod("getClassLoader");
    // $_ holds the method's return value. The null guard skips the disabling calls when no loader
    // is returned.
    createDeploymentClassLoader
        .insertAfter("{" +
            "  if ($_ != null) {" +
            "    IntegrationFactory.getInstance().disablePlugins($_);" +
            "    IntegrationFactory.getInstance().disableReloading($_);" +
            "  }" +
            "}");
  }

}
