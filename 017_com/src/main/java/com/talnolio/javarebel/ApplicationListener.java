package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ApplicationDeployer;

/**
 * Listener notified when a deployer is set for an application.
 */
public interface ApplicationListener {
  /**
   * Called once when the first deployer is set for the listened name. Exceptions thrown here are
   * logged and not rethrown.
   */
  public void onDeployerSet(ApplicationDeployer deployer);
}
