/*
 * Rewrites a loaded class with Javassist so that its load method first registers the application's
 * source location, both as an application and with a GlassfishApplicationDeployer built from
 * getName(), and its stop method first unregisters it. process imports the javarebel and java.io
 * packages so that the injected source can use short names.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.GlassfishApplicationDeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers the application.
 */
public class ApplicationInfoCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.io");

    registerDeployerAndApplicationAfterStart(cc);
    unregisterAfterStop(cc);
  }

  private void registerDeployerAndApplicationAfterStart(CtClass cc) throws Exception {
    CtMethod loadMethod = cc.getDeclaredMethod("load");
    // The code runs before load's own body, so registration has already happened if load then
    // throws.
    loadMethod.insertBefore ("{" +
      "    ApplicationIntegrationFactory.getInstance().registerDeployer("+
             "new File(getSource().getURI()), " +
             "new "+GlassfishApplicationDeployer.class.getName()+"(getName()));" +
      "    ApplicationIntegrationFactory.getInstance().registerApplication(new File(getSource().getURI()));" +
      "}");
  }

  private void unregisterAfterStop(CtClass cc) throws Exception {
    CtMethod stopMethod = cc.getDeclaredMethod("stop");
    // Runs before stop's own body and builds the File from getSource().getURI() the same way the
    // load hook does.
    stopMethod.insertBefore("{" +
            "    ApplicationIntegrationFactory.getInstance().unregisterApplication(new File(getSource().getURI()));"+
            "}");
        }

}
