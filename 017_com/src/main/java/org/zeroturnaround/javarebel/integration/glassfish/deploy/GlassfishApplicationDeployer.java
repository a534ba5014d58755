/*
 * Wraps one application name and undeploys it through the deployer registered in DeployerHelper;
 * undeploy fails with a NullPointerException if none has been registered yet.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.javarebel.ApplicationDeployer;

/**
 * Undeploys an application through the registered Glassfish deployer.
 */
public class GlassfishApplicationDeployer implements ApplicationDeployer {

  private String appName;

  public GlassfishApplicationDeployer(String appName) {
    this.appName = appName;
  }

  public boolean isUndeploySupported() {
    return true;
  }

  public void undeploy() throws Throwable {
    DeployerHelper.getDeployer().undeploy(appName);
  }
}
