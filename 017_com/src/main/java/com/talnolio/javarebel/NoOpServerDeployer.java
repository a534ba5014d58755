/*
 * Shared ServerDeployer that reports deploy as unsupported, ignores deploy calls and returns null
 * from rename for any input; the private constructor limits it to the INSTANCE singleton.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.ServerDeployer;

public class NoOpServerDeployer implements ServerDeployer {

  public static final ServerDeployer INSTANCE = new NoOpServerDeployer();

  private NoOpServerDeployer() {
  }

  public boolean isDeploySupported() {
    return false;
  }

  public String rename(String v) {
    return null;
  }

  public void deploy(String name, File dir, String type) throws Throwable {
  }
}
