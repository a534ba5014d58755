package org.zeroturnaround.jrebel.websphere.ejb;

/**
 * Added to WebSphere's EJBModuleMetaDataImpl by EJBModuleMetaDataImplCBP; the EJB runtime patches
 * call it through this type.
 */
public interface JrEJBModuleMetaData {

  /**
   * Records the bean name; true when it was already recorded since the last undeploy.
   */
  boolean jrOnWrapperCreatedIsDuplicate(Object beanName);

  /**
   * Makes room for one more bean in the module's component metadata.
   */
  void jrIncrementEJBCount();

  /**
   * Forgets the recorded bean names.
   */
  void jrOnUndeploy();
}
