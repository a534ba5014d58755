package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Added to WebLogic's EjbComponentCreatorImpl by EjbComponentCreatorImplCBP; the patched
 * EJBDeployer calls it for each reloaded class of its module.
 */
public interface JrEjbComponentCreator {

  void jrReinitialize(Class klass);
}
