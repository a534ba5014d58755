/*
 * Pass-through ServerDeployer that forwards every call unchanged to the wrapped target. Subclasses
 * override single methods, as ContextClassLoaderApplicationDeployer does with deploy, and reach
 * the target through the protected field.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.io.File;

import org.zeroturnaround.javarebel.ServerDeployer;

public class FilterApplicationDeployer implements ServerDeployer {
  protected final ServerDeployer target;

  public FilterApplicationDeployer(ServerDeployer target) {
    this.target = target;
  }

  public boolean isDeploySupported() {
    return target.isDeploySupported();
  }

  public String rename(String context) {
    return target.rename(context);
  }

  public void deploy(String context, File artifacts, String archive) throws Throwable {
    target.deploy(context, artifacts, archive);
  }

}
