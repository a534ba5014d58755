package org.jboss.weld.bootstrap;

/**
 * Added to Weld's BeanDeployment by BeanDeploymentCBP: the steps a rescan runs on one deployment.
 */
public interface JrBeanDeployment {

  /**
   * Reads the archive's beans.xml again into the deployment's enablement.
   */
  void jrUpdateBeansXml();

  /**
   * Adds the EJB descriptors that the archive has now to the deployer environment.
   */
  void jrUpdateEjbs();

  /**
   * Runs the bean deployer's specialization step again.
   */
  void jrDeploySpecialized();

  /**
   * Fires the container lifecycle events (ProcessInjectionTarget, ProcessBean) for one bean.
   */
  void jrFireBeanEvents(Object bean);
}
