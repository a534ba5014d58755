package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Added to WebLogic's ApplicationContextImpl by ApplicationContextImplCBP; the patched EJBDeployer
 * calls it around the setup of beans added after deployment.
 */
public interface JrApplicationContext {

  /**
   * Called from the deployer's prepare, when the application is first deployed.
   */
  void rememberState();

  void enterRedeploy();

  void exitRedeploy();
}
