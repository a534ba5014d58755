/*
 * Instruments a deployer implementation so that addContext first creates an application deployer
 * for the context's name. It also makes removeContext first unregister the matching application.
 * Both hooks are inserted at the start of their methods and catch every Throwable into the log, so
 * the original method body still runs afterwards. The application deployer class is resolved once
 * through loadClass and cached in a static field, and only its name is embedded in the injected
 * source.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MainDeployerImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // getDeclaredMethod throws NotFoundException when the method is absent, so process fails for a
    // class lacking addContext or removeContext.
    CtMethod addContext = cc.getDeclaredMethod("addContext");

    // The hook runs before addContext's body, and $1 is its first parameter. The parameter's
    // getName() is passed to the application deployer along with this.
    addContext.insertBefore( "{"
                           + "  Logger log = LoggerFactory.getInstance();"
                           + "  try {"
                           + "    if (log.isTraceEnabled())"
                           + "      log.trace(\"" + cc.getName() + " addContext() \" + $1.getName() + \" \" + $1.getRelativePath() + \" \" + $1 + \" \" + $2);"
                           + "    new " + (jboss5ApplicationDeployerClass != null ? jboss5ApplicationDeployerClass : (jboss5ApplicationDeployerClass = loadClass("org.zeroturnaround.javarebel.integration.jbossdeploy.JBoss5ApplicationDeployer"))).getName() + "(this, $1.getName());"
                           + "  }"
                           + "  catch (Throwable t) {"
                           + "    log.error(t);"
                           + "  }"
                           + "}");

    // adds unregistration of Application on remove
    CtMethod removeContext = cc.getDeclaredMethod("removeContext");
    // The name is parsed as a URL, and names ending in ".xml" are skipped. A malformed name makes
    // new URL throw, and the catch below logs it like any other error.
    removeContext.insertBefore( "{"
        + "  Logger log = LoggerFactory.getInstance();"
        + "  try {"
        + "    if (log.isTraceEnabled())"
        + "      log.trace(\"" + cc.getName() + " removeContext() \" + $1.getName() + \" \" + $1.getRelativePath() + \" \" + $1 + \" \" + $2);"
        + "    String name = $1.getName();"
        + "    if (!name.endsWith(\".xml\")) {"
        // TODO maybe should use the applications host and context ?
        + "      File file = ResourceUtils.getFile(new URL(name));"
        + "      ApplicationIntegrationFactory.getInstance().unregisterApplication(file);"
        + "    }"
        + "  }"
        + "  catch (Throwable t) {"
        + "    log.error(t);"
        + "  }"
        + "}");

  }

  /**
   * Filled lazily by the first process call and reused afterwards.
   */
  static Class jboss5ApplicationDeployerClass;

  /**
   * A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException kept as its
   * cause.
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
