/*
 * Turns a GlassFish virtual server class into an ApplicationDeployer by adding the interface and
 * both of its methods. The code WebContainerCBP inserts can then register each created host with
 * the host itself as its deployer.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class VirtualServerCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ct) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.sun.enterprise.web");
    cp.importPackage("java.lang.reflect");
    ct.addInterface(cp.get(ApplicationDeployer.class.getName()));
    ct.addMethod(CtNewMethod.make("public boolean isDeploySupported() {" +
        "  return true;" +
        "}", ct));
    // The generated deploy reorders its arguments: it passes virtualHostNames first, then path and
    // file, to the deployer that DeployerHelper holds.
    ct.addMethod(CtNewMethod.make(
        "public void deploy(String path, File file, String virtualHostNames) {" +
        DeployerHelper.class.getName() + ".getDeployer().deploy(virtualHostNames, path, file);" +
        "}", ct));
  }
}
