package org.zeroturnaround.javarebel.integration.glassfish;

/**
 * Holds one GlassfishDeployer in a static field. getDeployer returns null until setDeployer is
 * called.
 */
public class DeployerHelper {
  private static GlassfishDeployer deployer;
  
  public static void setDeployer(GlassfishDeployer newDeployer) {
    deployer = newDeployer;
  }

  public static GlassfishDeployer getDeployer() {
    return deployer;
  }
}
