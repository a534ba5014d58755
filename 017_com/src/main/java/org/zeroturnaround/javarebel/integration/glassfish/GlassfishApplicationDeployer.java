/*
 * Undoes a deployment by passing the stored application name to the deployer held by
 * DeployerHelper, and always reports undeploy as supported.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.javarebel.ApplicationDeployer;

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
