/*
 * One void method that takes two Object arguments, bDesc and endpoint.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

public interface JrWebServicesDeployer {
  public void jrDeployWebService(Object bDesc, Object endpoint);
}
