/*
 * Rewrites a deployer class so that each of its constructors creates a matching server-deployer
 * object and then registers the instance with HostIntegration. A class with no declared contextMap
 * field takes the first branch. There, init is extended to create an application deployer for its
 * argument's url, and destroy is extended to unregister the application file. Helper classes are
 * looked up by name only once and cached in static fields. Only their names are spliced into the
 * injected source, which Javassist compiles.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MainDeployerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    // These imports let the injected source strings use short names such as Logger, URL, File and
    // ResourceUtils.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    Class deployerClass;
    if (isJBoss4(cc)) {
      // The class is cached after the first lookup. If loadClass cannot find it, it throws
      // NoClassDefFoundError and process stops.
      deployerClass = jboss4ServerDeployerClass != null ? jboss4ServerDeployerClass : (jboss4ServerDeployerClass = loadClass("org.zeroturnaround.javarebel.integration.jbossdeploy.JBoss4ServerDeployer"));
      
      CtMethod init = cc.getDeclaredMethod("init");
      // The appended code runs after init's own body and receives this together with the url field
      // of init's first argument.
      init.insertAfter("new " + (jboss4ApplicationDeployerClass != null ? jboss4ApplicationDeployerClass : (jboss4ApplicationDeployerClass = loadClass("org.zeroturnaround.javarebel.integration.jbossdeploy.JBoss4ApplicationDeployer"))).getName() + "(this, $1.url);");
      
      // adds unregistration of Application on remove
      CtMethod destroy = cc.getDeclaredMethod("destroy");
      // A url ending in ".xml" is skipped, and any other url is resolved to a File and
      // unregistered. Every Throwable is logged, so a failure here does not propagate out of
      // destroy.
      destroy.insertAfter( "{"
          + "  Logger log = LoggerFactory.getInstance();"
          + "  try {"
          + "    URL url = $1.url;"
          + "    if (log.isTraceEnabled())"
          + "      log.trace(\"" + cc.getName() + " destroy() \" + $1.url);"
          + "    if (!url.toString().endsWith(\".xml\")) {"
          // TODO maybe should use the applications host and context ?
          + "      File file = ResourceUtils.getFile(url);"
          + "      ApplicationIntegrationFactory.getInstance().unregisterApplication(file);"
          + "    }"
          + "  }"
          + "  catch (Throwable t) {"
          + "    log.error(t);"
          + "  }"
          + "}");
      
    } else {
      deployerClass = jboss5ServerDeployerClass != null ? jboss5ServerDeployerClass : (jboss5ServerDeployerClass = loadClass("org.zeroturnaround.javarebel.integration.jbossdeploy.JBoss5ServerDeployer"));
    }

    // Each declared constructor gets the hook, so the deployer is created whichever constructor
    // builds the object. Errors are echoed through the logger rather than thrown.
    CtConstructor[] constructors = cc.getDeclaredConstructors(); 
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter( "try {"
                                 + "  HostIntegration integration = HostIntegrationFactory.getInstance();"
                                 + "  new " + deployerClass.getName() + "(this);"
                                 + "  integration.registerDefault(this);"
                                 + "}"
                                 + "catch (Throwable t) {"
                                 + "  LoggerFactory.getInstance().errorEcho(t);"
                                 + "}"
                                 );
      
    }

  }

  /**
   * Returns true when getDeclaredField throws NotFoundException for contextMap, and false when the
   * field is declared.
   */
  private static boolean isJBoss4(final CtClass cc) {
    try {
      cc.getDeclaredField("contextMap");
    } catch (NotFoundException e) {
      return true;
    }
    return false;
  }

  /**
   * Filled lazily on first use and reused by later process calls.
   */
  static Class jboss4ServerDeployerClass;
  static Class jboss4ApplicationDeployerClass;
  static Class jboss5ServerDeployerClass;

  /**
   * Class.forName resolves the name through this class's loader. ClassNotFoundException is wrapped
   * in an unchecked NoClassDefFoundError, with the original as its cause.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError error = new NoClassDefFoundError();
      error.initCause(e);
      throw error;
    }
  }
}
