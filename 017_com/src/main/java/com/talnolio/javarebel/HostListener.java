package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ServerDeployer;

/*
 * Notified when a {@link ServerDeployer} is set for the default host.
 *
 * @see HostRegistry#addHostListener
 */
public interface HostListener {

  /**
   * Receives the default host's deployer. A thrown exception is logged by HostRegistry.
   */
  public void onDeployerSet(ServerDeployer deployer);

}
