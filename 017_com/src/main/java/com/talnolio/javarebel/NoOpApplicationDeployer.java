/*
 * Shared ApplicationDeployer that reports undeploy as unsupported and does nothing if undeploy is
 * called anyway; the private constructor leaves INSTANCE as the only instance.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ApplicationDeployer;

public class NoOpApplicationDeployer implements ApplicationDeployer {

  public static final ApplicationDeployer INSTANCE = new NoOpApplicationDeployer();

  private NoOpApplicationDeployer() {
  }

  public boolean isUndeploySupported() {
    return false;
  }

  public void undeploy() throws Exception {
  }
}
