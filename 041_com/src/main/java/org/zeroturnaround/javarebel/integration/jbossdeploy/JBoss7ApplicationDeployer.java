/*
 * Deploys into a JBoss 7 file system deployment scanner. The source is moved into the scanner's
 * directory, a .dodeploy marker is created next to it, and the scanner's scan method is invoked
 * reflectively so it picks the deployment up. If the scan leaves a .failed marker, the deployment
 * is rolled back through the __undeploy method that FileSystemDeploymentServiceCBP adds to the
 * scanner, and an exception is thrown. Instances come only from create, which registers the
 * scanner as the default host and this deployer as its handler.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.HostIntegration;
import org.zeroturnaround.javarebel.HostIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.FileUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Deployer implementation for JBoss 7.
 */
public class JBoss7ApplicationDeployer implements ServerDeployer {

  private static final Logger log = LoggerFactory.getInstance();

  private final Object target;
  private final Method scanMethod;
  private final File deployDir;

  /**
   * This is called from the constructor hook injected into the scanner, with the scanner's own
   * deployment directory.
   */
  public static void create(Object target, File deployDir) throws Exception {
    JBoss7ApplicationDeployer deployer = new JBoss7ApplicationDeployer(target, deployDir);
    HostIntegration hostIntegration = HostIntegrationFactory.getInstance();
    hostIntegration.registerDefault(target); // see FileSystemDeploymentServiceCBP
    hostIntegration.registerHost(target, null, deployer);
  }

  private JBoss7ApplicationDeployer(Object target, File deployDir) throws Exception {
    LoggerFactory.getInstance().log("New JBoss7ApplicationDeployer " + MiscUtil.identityToString(target) + " " +deployDir);
    this.target = target;
    this.deployDir = deployDir;
    // setAccessible allows a non-public scan to be invoked; the method must be declared on the
    // target's own class.
    this.scanMethod = target.getClass().getDeclaredMethod("scan");
    this.scanMethod.setAccessible(true);
    HostIntegrationFactory.getInstance().setUseDefaultDeployerForAllHosts(true);
  }

  public boolean isDeploySupported() {
    return true;
  }

  public String rename(String location) {
    return null;
  }

  public void deploy(String id, File sourceFile, String hostName) throws Throwable {
    log.log("Deploying " + sourceFile);
    if (deployDir == null) {
      throw new IllegalStateException("Default directory not set.");
    }
    File deploymentDir = JBossDeployUtil.prepareAndMoveDeployment(sourceFile, deployDir, id, hostName);
    deploymentDir.toURI().toURL();
    // For example, a deployment at deploy/app.war gets the marker deploy/app.war.dodeploy, which
    // asks the scanner to deploy that entry.
    File f = new File(deploymentDir.getAbsolutePath() + ".dodeploy");
    f.createNewFile();
    // The scan runs synchronously on this thread, so the .failed marker can be checked right after
    // it returns.
    scan(deploymentDir);
    log.log("Deployed " + sourceFile);
  }

  private void scan(File deploymentDir) throws Throwable {
    try {
      scanMethod.invoke(target);
    }
    catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    File failedMarker = new File(deploymentDir.getAbsolutePath() + ".failed");
    // Any rollback error is swallowed, so the caller always sees the RuntimeException below.
    if (failedMarker.exists()) {
      try {
        Method undeploy = target.getClass().getDeclaredMethod("__undeploy", String.class);
        undeploy.setAccessible(true);
        undeploy.invoke(target, deploymentDir.getName());
        FileUtil.forceDelete(deploymentDir);
      }
      catch (Exception ignore) {
      }

      throw new RuntimeException("Failed to start service " + target);
    }
  }

}
