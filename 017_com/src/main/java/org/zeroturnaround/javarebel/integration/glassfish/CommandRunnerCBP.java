/*
 * Makes the processed class implement GlassfishDeployer by adding deploy and undeploy methods.
 * Each builds a ParameterMap and runs the matching admin command through the class's own
 * getActionReport and getCommandInvocation. The generated source also depends on a getCommand
 * method and a logger field of the target class. After execution, a FAILURE exit code becomes a
 * RuntimeException carrying the report message.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CommandRunnerCBP extends JavassistClassBytecodeProcessor {

  static Class glassfishDeployerClass;

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    // java.io is imported so the File parameter in the generated deploy signature resolves.
    pool.importPackage("java.io");
    pool.importPackage("com.sun.enterprise.web");

    // The interface is looked up in the pool by the name of the loaded class, so it must be
    // visible to this pool.
    ctClass.addInterface(pool.get((glassfishDeployerClass == null ? glassfishDeployerClass = lookupClass("org.zeroturnaround.javarebel.integration.glassfish.GlassfishDeployer") : glassfishDeployerClass).getName()));
    
    // Undeploy passes only the application name. This must match the name that deploy derives from
    // the context path.
    ctClass.addMethod(CtNewMethod.make(
        "public void undeploy(String appName) {" +
        "  org.glassfish.api.admin.ParameterMap p = new org.glassfish.api.admin.ParameterMap();" +
        "  p.set(\"name\", appName);" +
        "  org.glassfish.api.ActionReport report = $0.getActionReport(\"hk2-agent\");" +
        "  org.glassfish.api.admin.CommandRunner.CommandInvocation inv = $0.getCommandInvocation(\"undeploy\", report);" +
        "  inv.parameters(p).execute(getCommand(\"undeploy\", report, logger));" +
        "  if (report.getActionExitCode().equals(org.glassfish.api.ActionReport.ExitCode.FAILURE)) {" +
        "    throw new RuntimeException(report.getMessage());" +
        "  }" +
        "}",
        ctClass
     ));
    
    // An empty path becomes "/" and is used as the context root. The application name is "root"
    // for "/", and otherwise the path with every slash removed, e.g. "/shop/admin" gives
    // "shopadmin". Because force is "true", the deployment is requested even when one already
    // exists.
    ctClass.addMethod(CtNewMethod.make(
        "public void deploy(String host, String path, File file) {" +
        "  org.glassfish.api.admin.ParameterMap p = new org.glassfish.api.admin.ParameterMap();" +
        "  p.set(\"enabled\", \"true\");" +
        "  if (\"\".equals(path)) " +
        "    path = \"/\";" +
        "  p.set(\"contextroot\", path);" +
        "  p.set(\"path\", file.getAbsolutePath());" +
        "  p.set(\"virtualservers\", host);" +
        "  p.set(\"verify\", \"true\");" +
        "  p.set(\"force\", \"true\");" +
        "  String name = path;" +
        "  if (\"/\".equals(name))" +
        "    name = \"root\";" +
        "  name = name.replace(\"/\", \"\");" +
        "  p.set(\"name\", name);" +
        "  org.glassfish.api.ActionReport report = $0.getActionReport(\"hk2-agent\");" +
        "  org.glassfish.api.admin.CommandRunner.CommandInvocation inv = $0.getCommandInvocation(\"deploy\", report);" +
        "  inv.parameters(p).execute(getCommand(\"deploy\", report, logger));" +
        "  if (report.getActionExitCode().equals(org.glassfish.api.ActionReport.ExitCode.FAILURE)) {" +
        "    throw new RuntimeException(report.getMessage());" +
        "  }" +
        "}",
        ctClass
    ));
  }

  /**
   * Converts ClassNotFoundException into NoClassDefFoundError, keeping the original exception as
   * its cause.
   */
  static Class lookupClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
