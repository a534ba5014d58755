/*
 * Makes the processed virtual server class a ServerDeployer by adding isDeploySupported, which
 * always returns true, and a deploy method that forwards to the GlassfishDeployer held by
 * DeployerHelper.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the virtual server a {@link ServerDeployer} that delegates to the registered Glassfish deployer.
 */
public class VirtualServerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("java.io");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("com.sun.enterprise.web");
    pool.importPackage("java.lang.reflect");

    ctClass.addInterface(pool.get(ServerDeployer.class.getName()));

    CtMethod method = CtNewMethod.make("public boolean isDeploySupported() {"
        + "  return true;"
    + "}", ctClass);
    ctClass.addMethod(method);

    // The generated deploy reorders its arguments to (virtualHostNames, path, file) to match
    // GlassfishDeployer.deploy. DeployerHelper's full class name is spliced into the source so the
    // call compiles without an import. It throws NullPointerException if no deployer is
    // registered.
    method = CtNewMethod.make("public void deploy(String path, File file, String virtualHostNames) {"
        + DeployerHelper.class.getName() + ".getDeployer().deploy(virtualHostNames, path, file);"
    +  "}", ctClass);
    ctClass.addMethod(method);

  }
}
