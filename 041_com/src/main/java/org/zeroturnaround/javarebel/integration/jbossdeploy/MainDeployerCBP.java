/*
 * Rewrites the main deployer class so that every constructed instance builds an application
 * deployer helper and registers itself with the host integration. isJBoss4 chooses between two
 * variants. When it returns true, init also creates an undeployer helper for the deployment URL,
 * and destroy unregisters the deployed file. Each helper class is cached in a static field after
 * its first loadClass.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MainDeployerCBP extends JavassistClassBytecodeProcessor {

  static Class jboss4ApplicationDeployerClass;

  static Class jboss4ApplicationUndeployerClass;

  static Class jboss5ApplicationDeployerClass;

  @SuppressWarnings("unused")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use simple names such as File, URL and Logger.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    Class appDeployer;
    if (isJBoss4(ctClass)) {
      appDeployer = jboss4ApplicationDeployerClass == null ? (jboss4ApplicationDeployerClass = loadClass("org.zeroturnaround.javarebel.integration.jbossdeploy.JBoss4ApplicationDeployer")) : jboss4ApplicationDeployerClass;

      // Throws NotFoundException if init is not declared, which aborts the whole rewrite.
      CtMethod initMethod = ctClass.getDeclaredMethod("init");
      initMethod.insertAfter("new "
          + (jboss4ApplicationUndeployerClass == null ? (jboss4ApplicationUndeployerClass = loadClass("org.zeroturnaround.javarebel.integration.jbossdeploy.JBoss4ApplicationUndeployer")) : jboss4ApplicationUndeployerClass).getName()
          + "(this, $1.url);");

      CtMethod destroyMethod = ctClass.getDeclaredMethod("destroy");
      // Only URLs that do not end in .xml are unregistered: a URL ending in app.war is
      // unregistered, while one ending in ds.xml is not. Errors are logged and never thrown out of
      // destroy.
      destroyMethod.insertAfter("{"
          + "  Logger log = LoggerFactory.getInstance();"
          + "  try {"
          + "    URL url = $1.url;"
          + "    if (log.isTraceEnabled())"
          + "      log.trace(\"" + ctClass.getName() + " destroy() \" + $1.url);"
          + "    if (!url.toString().endsWith(\".xml\")) {"
          + "      File file = ResourceUtils.getFile(url);"
          + "      ApplicationIntegrationFactory.getInstance().unregisterApplication(file);"
          + "    }"
          + "  }"
          + "  catch (Throwable t) {"
          + "    log.error(t);"
          + "  }"
          + "}");
    } else {
      appDeployer = jboss5ApplicationDeployerClass == null ? (jboss5ApplicationDeployerClass = loadClass("org.zeroturnaround.javarebel.integration.jbossdeploy.JBoss5ApplicationDeployer")) : jboss5ApplicationDeployerClass;
    }

    // Every declared constructor gets this epilogue, so any construction path hands the instance
    // to the deployer helper before registering it. Failures are echoed to the logger rather than
    // thrown.
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      ctConstructor.insertAfter("try {"
          + "  HostIntegration integration = HostIntegrationFactory.getInstance();"
          + "  new " + appDeployer.getName() + "(this);"
          + "  integration.registerDefault(this);"
          + "}"
          + "catch (Throwable t) {"
          + "  LoggerFactory.getInstance().errorEcho(t);"
          + "}");
    }
  }

  private static boolean isJBoss4(CtClass ctClass) {
    try {
      // it should not contain contextMap field in 4.0.x version of jboss.
      ctClass.getDeclaredField("contextMap");
      return false;
    } catch (NotFoundException nfe) {
      return true;
    }
  }

  /**
   * Resolves the name with this class's loader. A missing class is rethrown as
   * NoClassDefFoundError, with the original exception as its cause.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
