package org.zeroturnaround.javarebel.integration.jbossdeploy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.jboss7.ServerRunningLatch;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil;

/**
 * This processor hacks {@link FileSystemDeploymentService} to support JRebel specific needs:<br/>
 * 1) Undeploy - {@link FileSystemDeploymentService} does not have undeploy API, so the undeploy operation is done using the JBoss 7 API.<br/>
 * 2) Initial scan waiting - due to some startup ordering problems our custom service needs to wait until {@link FileSystemDeploymentService}
 * initial "oneOffScan()" is complete. So the latter scan(s) are not supported by our custom service.<br/>
 * 3) Default "deploy" folder info - in the constructor we register the default deployment directory so our custom service can be automatically
 * injected to work as default deployment artifact handler.
 */
public class FileSystemDeploymentServiceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    cp.importPackage("org.jboss.dmr");
    cp.importPackage("org.jboss.as.controller.client");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util.concurrent");

    // Every constructor gets the hook, so whichever one the server calls registers the deployer,
    // the undeployer target and the deploy dir. setTarget looks up __undeploy, which
    // addUndeployMethod adds to this same class below.
    for (CtConstructor c : ct.getDeclaredConstructors()) {
      c.insertAfter("{"
          + "  " + JBoss7ApplicationDeployer.class.getName() + ".create(this, deploymentDir);"
          + "  " + JBoss7ApplicationUndeployer.class.getName() + ".setTarget(this);"
          + "  " + DeployDirUtil.class.getName() + ".register(deploymentDir);"
          + "}");
    }

    // A class without a controllerClient field is treated as the jboss7 variant. That choice
    // decides both how __undeploy runs the update and which scan method counts the latch.
    boolean jboss7 = false;
    try {
      ct.getField("controllerClient");
    }
    catch (NotFoundException e) {
      jboss7 = true;
    }
    addUndeployMethod(ct, jboss7);

    CtMethod scanMethod;
    if (!jboss7)
      scanMethod = ct.getDeclaredMethod("scan");
    else
      scanMethod = ct.getDeclaredMethod("oneOffScan");
    // insertAfter code runs only when the scan returns normally, so a scan that throws never
    // counts the latch.
    scanMethod.insertAfter(ServerRunningLatch.class.getName() + ".count();");
  }

  /**
   * A thrown error is reported to the task as an outcome "failed" result with the message, then
   * rethrown. A response whose outcome is "failed" is reported but returns normally, so the caller
   * sees no exception.
   */
  private void addUndeployMethod(CtClass ct, boolean jboss7) throws CannotCompileException {
    ct.addMethod(CtNewMethod.make(
        "public void __undeploy(String name) throws Throwable {"
        + "  org.jboss.as.server.deployment.scanner.FileSystemDeploymentService$UndeployTask task ="
        + "     new org.jboss.as.server.deployment.scanner.FileSystemDeploymentService$UndeployTask(this, name, this.deploymentDir, System.currentTimeMillis(), null);"
        + "  ModelNode update = task.getUpdate();"
        + "  ModelNode response = null; "
        + "  try {"
        + (jboss7 ? "    Future future = this.deploymentOperations.deploy(update, scheduledExecutor);"
                  + "    response = (ModelNode) future.get();"
                  : "    response = this.controllerClient.execute(new OperationBuilder(update).build());")
        + "  }"
        + "  catch (Throwable t) {"
        + "    ModelNode failure = new ModelNode();"
        + "    failure.get(\"outcome\").set(\"failed\");"
        + "    failure.get(\"failure-description\").set(t.getMessage());"
        + "    task.handleFailureResult(failure);"
        + "    throw t;"
        + "  }"
        + "  if ((response.hasDefined(\"outcome\")) && (\"failed\".equals(response.get(\"outcome\").asString()))) {"
        + "    task.handleFailureResult(response);"
        + "    return;"
        + "  }"
        + "  task.handleSuccessResult();"
        + "}" , ct));
  }
}
