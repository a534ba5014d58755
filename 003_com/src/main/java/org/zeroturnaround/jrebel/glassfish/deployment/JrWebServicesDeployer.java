/*
 * Single web-service deploy operation that takes two untyped arguments.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

public interface JrWebServicesDeployer {

  public void jrDeployWebService(Object arg0, Object arg1);
}
