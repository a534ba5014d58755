/*
 * Rewrites the deployment unit service class at load time so that starting a unit registers its
 * deployment directory with the application integration, and stopping it unregisters that
 * directory again. The added field carries the resolved file from the start hook to the stop hook.
 * The start hook also creates a JBoss 7 undeployer for the unit, and constructing it registers it
 * against the same file.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This integration adds proper deployment && undeployment hooks to AbstractDeploymentUnitService.
 */
public class AbstractDeploymentUnitServiceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    // These imports let the injected source below use short names such as File, ResourceUtils,
    // ApplicationIntegrationFactory and LoggerFactory.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // The field stays null when the deployment contents are absent, have no URL, or are not a file
    // URL, and when the start hook throws before setting it; that is why the stop hook checks it.
    ct.addField(CtField.make("private File __deploymentFile;", ct));

    // The code runs after the original start body and catches every Throwable, so a failure here
    // is logged and does not propagate out of start. The undeployer instance is not kept, because
    // its constructor registers it.
    ct.getDeclaredMethod("start").insertAfter(
        "{"
        + "  try {"
        + "    org.jboss.vfs.VirtualFile deploymentContents = (org.jboss.vfs.VirtualFile) deploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.DEPLOYMENT_CONTENTS);"
        + "    if (deploymentContents != null) {"
        + "      java.net.URL url = deploymentContents.toURL();"
        + "      if (url != null && ResourceUtils.isFileURL(url)) {"
        + "        __deploymentFile = ResourceUtils.getFile(url);"
        + "        ApplicationIntegrationFactory.getInstance().registerApplication(__deploymentFile);"
        + "        new " + JBoss7ApplicationUndeployer.class.getName() + "(__deploymentFile, this.deploymentUnit.getName());"
        + "      }"
        + "    }"
        + "  }"
        + "  catch (Throwable t) {"
        + "    LoggerFactory.getInstance().error(t);"
        + "  }"
        + "}");

    ct.getDeclaredMethod("stop").insertAfter(
        "{"
        + "  try {"
        + "    if (__deploymentFile != null) {"
        + "      ApplicationIntegrationFactory.getInstance().unregisterApplication(__deploymentFile);"
        + "    }"
        + "  }"
        + "  catch (Throwable t) {"
        + "    LoggerFactory.getInstance().error(t);"
        + "  }"
        + "}");
  }

}
