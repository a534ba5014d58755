/*
 * Turns the processed command runner into a GlassfishDeployer by adding an __adminPort field and
 * generated getComponentName, undeploy and deploy methods. A DAS runs each command in process
 * through its own command invocation. When ClusterOperationUtil exists, other instances instead
 * send the command over the admin port via issueCommand, and a stub of that method returning null
 * is first added so the generated calls compile.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the command runner a {@link GlassfishDeployer}.
 */
public class CommandRunnerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("java.io");
    pool.importPackage("java.util");
    pool.importPackage("java.util.logging");
    pool.importPackage("com.sun.enterprise.web");
    pool.importPackage("org.glassfish.api");
    pool.importPackage("org.glassfish.api.admin");
    pool.importPackage("com.sun.enterprise.glassfish.bootstrap");

    // Cluster support is used only when ClusterOperationUtil is present
    boolean clusterAvailable = true;
    // If pool.get cannot find ClusterOperationUtil, clusterAvailable turns false, isDas becomes
    // the constant true and the non-DAS branches are left out of the generated source.
    try {
      CtClass clusterUtil = pool.get("com.sun.enterprise.admin.util.ClusterOperationUtil");
      CtMethod method = CtNewMethod.make(
        "public static String issueCommand(org.jvnet.hk2.component.Habitat habitat, String commandName, ParameterMap p, java.util.logging.Logger logger, String adminPort) {" +
        "  return null;" +
        "}", clusterUtil);
      clusterUtil.addMethod(method);
    } catch (NotFoundException e) {
      clusterAvailable = false;
    }

    // Starts as "-1"; the non-DAS branches pass this value to issueCommand as the admin port.
    CtField field = CtField.make("public String __adminPort = \"-1\";", ctClass);
    ctClass.addField(field);

    ctClass.addInterface(pool.get(GlassfishDeployer.class.getName()));

    // getComponentName must exist before deploy is compiled, because Javassist resolves the call
    // to it in the deploy source against the class as it stands.
    addGetComponentNameMethod(ctClass, clusterAvailable);
    addUndeployMethod(ctClass, clusterAvailable);
    addDeployMethod(ctClass, clusterAvailable);

  }

  /**
   * On the DAS, undeploy runs the undeploy command with name=appName and throws a RuntimeException
   * with the report message if the exit code is FAILURE; elsewhere it sets target to the instance
   * name, sets name and DEFAULT to appName, and calls issueCommand.
   */
  private void addUndeployMethod(CtClass ctClass, boolean clusterAvailable) throws CannotCompileException {
    CtMethod method = CtNewMethod.make("public void undeploy(String appName) {"
      + "  boolean isDas = " + (clusterAvailable ? "$0.serverEnv.isDas()" : "true") + ";"
      + "  ParameterMap p = new ParameterMap();"
      + "  if (isDas) {"
      + "    p.set(\"name\", appName);"
      + "    org.glassfish.api.ActionReport report = $0.getActionReport(\"hk2-agent\");"
      + "    org.glassfish.api.admin.CommandRunner.CommandInvocation inv = $0.getCommandInvocation(\"undeploy\", report);"
      + "    inv.parameters(p).execute(getCommand(\"undeploy\", report, logger));"
      + "    if (report.getActionExitCode().equals(org.glassfish.api.ActionReport.ExitCode.FAILURE)) {"
      + "      throw new RuntimeException(report.getMessage());"
      + "    }"
      + "  }"
      + (clusterAvailable ? "" +
        "  else {"
        + "    p.set(\"target\", $0.sc.getInstanceName());"
        + "    p.set(\"name\", appName);"
        + "    p.set(\"DEFAULT\", appName);"
        + "    String response = com.sun.enterprise.admin.util.ClusterOperationUtil.issueCommand($0.habitat, \"undeploy\", p, logger, $0.__adminPort);"
        + "  }"
        : "")
        + "}", ctClass);
    ctClass.addMethod(method);
  }

  /**
   * Deploy sets enabled, verify and force to true, contextroot to path, path to the file's
   * absolute path, virtualservers to the host when it is non-null, and name from getComponentName.
   * On the DAS a FAILURE exit is traced with the map and rethrown; elsewhere virtualservers
   * becomes server, upload is true, target is the current instance and the name gets its prefix,
   * e.g. i1 and h_app give i1_h_app.
   */
  private void addDeployMethod(CtClass ctClass, boolean clusterAvailable) throws CannotCompileException {
    CtMethod method;
    method = CtNewMethod.make("public void deploy(String host, String path, File file) {"
      + "  boolean isDas = " + (clusterAvailable ? "$0.serverEnv.isDas();" : "true") + ";"
      + "  String name = getComponentName(path, host);"
      + "  ParameterMap p = new ParameterMap();"
      + "  p.set(\"enabled\", \"true\");"
      + "  p.set(\"contextroot\", path);"
      + "  p.set(\"path\", file.getAbsolutePath());"
      + "  if(host != null) {"
      + "    p.set(\"virtualservers\", host);"
      + "  }"
      + "  p.set(\"verify\", \"true\");"
      + "  p.set(\"force\", \"true\");"
      + "  p.set(\"name\", name);"
      + "  org.glassfish.api.ActionReport report = $0.getActionReport(\"hk2-agent\");"
      + "  if (isDas) { "
        + "    org.glassfish.api.admin.CommandRunner.CommandInvocation inv = $0.getCommandInvocation(\"deploy\", report);"
        + "    inv.parameters(p).execute(getCommand(\"deploy\", report, logger));"
        + "    if (report.getActionExitCode().equals(org.glassfish.api.ActionReport.ExitCode.FAILURE)) {"
        + "      LoggerFactory.getInstance().trace(\"Error, while deploying to GF das, parameters map = \" + p);"
        + "      throw new RuntimeException(report.getMessage());"
        + "    }"
        + "  } "
      + (clusterAvailable ? "" +
        "  else { "
        + "    p.set(\"virtualservers\", \"server\");"
        + "    p.set(\"target\", $0.sc.getInstanceName());"
        + "    p.set(\"DEFAULT\", file.getAbsolutePath());"
        + "    p.set(\"upload\", \"true\");"
        + "    p.set(\"name\", $0.sc.getInstanceName() + \"_\" + name);"
        + "    String response = com.sun.enterprise.admin.util.ClusterOperationUtil.issueCommand($0.habitat, \"deploy\", p, logger, $0.__adminPort);"
        + "  }"
        : "")
      + "}", ctClass);
    ctClass.addMethod(method);
  }

  /**
   * Joins host and path with an underscore, mapping an empty or "/" path to root, then drops
   * slashes and turns commas into underscores: host server with /shop gives server_shop, with /
   * gives server_root, and host a,b with /x gives a_b_x.
   */
  private void addGetComponentNameMethod(CtClass ctClass, boolean clusterAvailable) throws CannotCompileException {
    CtMethod method;
    method = CtNewMethod.make("private String getComponentName(String path, String host ) {"
        + "  String name = path;"
        + "  if (\"\".equals(name) || \"/\".equals(name)) {"
        + "    name = \"root\";"
        + "  }"
        + "  name = host+\"_\"+name;"
        + "  return name.replaceAll(\"/\", \"\").replaceAll(\",\", \"_\");"
    +  "}", ctClass);
    ctClass.addMethod(method);
  }
}
