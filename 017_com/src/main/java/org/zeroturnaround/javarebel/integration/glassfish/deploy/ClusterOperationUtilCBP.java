/*
 * Adds a static issueCommand method to the processed class that sends a named admin command with
 * its parameter map to localhost through RemoteAdminCommand and returns the resulting string; the
 * imported packages let the generated source use short type names.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds an issueCommand method that sends an admin command to the local admin port.
 */
public class ClusterOperationUtilCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("com.sun.enterprise.admin.remote");
    pool.importPackage("com.sun.enterprise.admin.util");
    pool.importPackage("org.glassfish.api.admin");
    pool.importPackage("org.jvnet.hk2.component");

    // The adminPort string is parsed as an int: "4949" gives port 4949, while a non-number such as
    // "x" keeps the default 4848 because the NumberFormatException is swallowed.
    CtMethod method = CtNewMethod.make(
      "public static String issueCommand(Habitat habitat, String commandName, ParameterMap p, java.util.logging.Logger logger, String adminPort) {" +
      "   RemoteInstanceCommandHelper rich = new RemoteInstanceCommandHelper(habitat);"
      + "  int port = 4848;"
      + "  try {"
      + "    port = Integer.parseInt(adminPort);"
      + "  }"
      + "  catch(NumberFormatException e) { }"
      + "  return new RemoteAdminCommand(commandName, \"localhost\", port, " +
        "                                   false, \"admin\", null, logger).executeCommand(p);" +
      "}", ctClass);
    ctClass.addMethod(method);

  }

}
