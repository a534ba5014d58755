/*
 * Patches the deployer implementation so that addContext and removeContext each run injected code
 * before their own body. addContext creates an undeployer helper for the context's name.
 * removeContext turns that name into a file through a URL and unregisters it, unless the name ends
 * in .xml. Both injected blocks log any failure and continue, so the original method body still
 * runs.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MainDeployerImplCBP extends JavassistClassBytecodeProcessor {

  static Class jboss5ApplicationUndeployerClass;

  @SuppressWarnings("unused")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // $1 and $2 are the method's first two parameters. The trace line joins them with $1's getName
    // and getRelativePath.
    CtMethod addContextMethod = ctClass.getDeclaredMethod("addContext");
    addContextMethod.insertBefore("{"
        + "  Logger log = LoggerFactory.getInstance();"
        + "  try {"
        + "    if (log.isTraceEnabled())"
        + "      log.trace(\"" + ctClass.getName() + " addContext() \" + $1.getName() + \" \" + $1.getRelativePath() + \" \" + $1 + \" \" + $2);"
        + "    new " + (jboss5ApplicationUndeployerClass == null ? (jboss5ApplicationUndeployerClass = loadClass("org.zeroturnaround.javarebel.integration.jbossdeploy.JBoss5ApplicationUndeployer")) : jboss5ApplicationUndeployerClass).getName() + "(this, $1.getName());"
        + "  }"
        + "  catch (Throwable t) {"
        + "    log.error(t);"
        + "  }"
        + "}");
    
    CtMethod removeContextMethod = ctClass.getDeclaredMethod("removeContext");
    // Because this code runs before the original body, the file is unregistered before the context
    // is removed. A name that is not a valid URL throws MalformedURLException, which is caught and
    // logged.
    removeContextMethod.insertBefore("{"
        + "  Logger log = LoggerFactory.getInstance();"
        + "  try {"
        + "    if (log.isTraceEnabled())"
        + "      log.trace(\"" + ctClass.getName() + " removeContext() \" + $1.getName() + \" \" + $1.getRelativePath() + \" \" + $1 + \" \" + $2);"
        + "    String name = $1.getName();"
        + "    if (!name.endsWith(\".xml\")) {"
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
   * Does the same lookup as the deployer processor: it uses this class's loader and rethrows a
   * missing class as NoClassDefFoundError with the cause attached.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
