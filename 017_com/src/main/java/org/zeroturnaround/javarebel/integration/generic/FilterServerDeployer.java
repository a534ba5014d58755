/*
 * Forwards each ServerDeployer call unchanged to the wrapped target, giving subclasses a base
 * where they override only the calls they alter.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.io.File;

import org.zeroturnaround.javarebel.ServerDeployer;

public class FilterServerDeployer implements ServerDeployer {

  /**
   * Protected so subclasses can reach the wrapped deployer directly.
   */
  protected final ServerDeployer target;

  public FilterServerDeployer(ServerDeployer target) {
    this.target = target;
  }

  public boolean isDeploySupported() {
    return target.isDeploySupported();
  }

  public String rename(String v) {
    return target.rename(v);
  }

  public void deploy(String appName, File resourcesPath, String sourcesPath) throws Throwable {
    target.deploy(appName, resourcesPath, sourcesPath);
  }

}
