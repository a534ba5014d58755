package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Added to WebLogic's MBeanDeploymentInfoImpl by MBeanDeploymentInfoImplCBP; the patched
 * EJBDeployer calls it after the module's reinitialization.
 */
public interface JrDeploymentInfo {

  void jrReinitialize();
}
