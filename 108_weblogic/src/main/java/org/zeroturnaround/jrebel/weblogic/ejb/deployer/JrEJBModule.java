package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Added to WebLogic's EJBModule by EJBModuleCBP; the patched EJBDeployer calls it at most once per
 * check interval when a class of the module is reloaded.
 */
public interface JrEJBModule {

  void jrReinitialize();
}
