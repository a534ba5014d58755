/*
 * Rewrites a GlassFish application class with Javassist. Before the body of load runs, the
 * application's source directory is registered as an application and, with an undeployer for the
 * application's name, as a deployer. Before stop runs, the same directory is unregistered. Each
 * inserted block builds the directory anew as a File from getSource().getURI().
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.GlassfishApplicationUndeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationInfoCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ct) throws Exception {
    // These imports let the inserted source use the short names ApplicationIntegrationFactory and
    // File. They must be in place before insertBefore compiles that source.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.io");
    registerDeployerAndApplicationAfterStart(ct);
    unregisterAfterStop(ct);
  }

  private void registerDeployerAndApplicationAfterStart(CtClass ct) throws Exception {
    ct.getDeclaredMethod("load").insertBefore(
        "{" +
            "    ApplicationIntegrationFactory.getInstance().registerDeployer(new File(getSource().getURI()), new " + GlassfishApplicationUndeployer.class.getName() + "(getName()));" +
            "    ApplicationIntegrationFactory.getInstance().registerApplication(new File(getSource().getURI()));" +
            "}");
  }

  private void unregisterAfterStop(CtClass ct) throws Exception {
    ct.getDeclaredMethod("stop").insertBefore(
        "{" +
            "    ApplicationIntegrationFactory.getInstance().unregisterApplication(new File(getSource().getURI()));" +
            "}");
  }
}
