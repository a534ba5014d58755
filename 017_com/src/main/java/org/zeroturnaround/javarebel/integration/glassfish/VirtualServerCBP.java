/*
 * Makes the web virtual server class implement ServerDeployer by adding two generated methods: one
 * reports deployment as supported, and the other forwards deploys to the deployer held by
 * DeployerHelper.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class VirtualServerCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader l, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.sun.enterprise.web");

    ctClass.addInterface(cp.get(ServerDeployer.class.getName()));

    CtMethod m1 = CtNewMethod.make(
        "public boolean isDeploySupported() {" +
        "  return true;" +
        "}", ctClass);
    ctClass.addMethod(m1);

    // The generated deploy passes the virtual server's own getName() as the application name and
    // the given path as the host, matching GlassfishDeployer.deploy(appName, host, file).
    CtMethod m2 = CtNewMethod.make(
        "public void deploy(String path, File file) {" +
        DeployerHelper.class.getName() + ".getDeployer().deploy(getName(), path, file);" +
        "}", ctClass);
    ctClass.addMethod(m2);
  }
}
