package org.zeroturnaround.javarebel;

/**
 * Undeploys a registered application.
 *
 * @see ApplicationIntegration#registerDeployer(java.io.File, ApplicationDeployer)
 */
public interface ApplicationDeployer {

  boolean isUndeploySupported();

  void undeploy() throws Throwable;
}
