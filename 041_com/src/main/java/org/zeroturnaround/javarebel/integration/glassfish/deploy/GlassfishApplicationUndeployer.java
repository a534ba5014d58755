/*
 * Undeploys one GlassFish application by name through the deployer held by DeployerHelper, which
 * the code WebContainerCBP inserts into createHost sets. It always reports undeploy as supported.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.javarebel.ApplicationUndeployer;

public class GlassfishApplicationUndeployer implements ApplicationUndeployer {
  private String appName;

  public GlassfishApplicationUndeployer(String appName) {
    this.appName = appName;
  }

  public boolean isUndeploySupported() {
    return true;
  }

  public void undeploy() throws Throwable {
    DeployerHelper.getDeployer().undeploy(appName);
  }
}
