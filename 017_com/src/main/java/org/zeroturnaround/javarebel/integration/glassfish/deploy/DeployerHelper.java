/*
 * Keeps one static GlassfishDeployer for the other classes to reach; registering it also switches
 * host integration to use the default deployer for every host.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.javarebel.HostIntegrationFactory;

/**
 * Holds the registered Glassfish deployer.
 */
public class DeployerHelper {

  private static GlassfishDeployer deployer;

  public static void setDeployer(GlassfishDeployer deployer) {
    DeployerHelper.deployer = deployer;
    HostIntegrationFactory.getInstance().setUseDefaultDeployerForAllHosts(true);
  }

  public static GlassfishDeployer getDeployer() {
    return deployer;
  }

}
