/*
 * Makes addDeployment return at once, before its own body, when DeployUtil.unmarkDeploymentURL
 * returns true for the name of its second argument. Deployments marked through DeployUtil are
 * therefore skipped by this method.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MainDeployerPluginCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    CtMethod addDeployment = cc.getDeclaredMethod("addDeployment");
    addDeployment.insertBefore("if (DeployUtil.unmarkDeploymentURL($2.getName()))"
                             + "  return;");
  }

}
