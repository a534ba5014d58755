/*
 * Declares a refresh hook, jrRefresh, alongside the inherited revalidate and validator-saving
 * methods.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

public interface JrApplication extends JrRootDeploymentDescriptor {
  public void jrRefresh();
}
