package org.jboss.weld.bootstrap;

import java.util.Set;

/**
 * Added to Weld's SpecializationAndEnablementRegistry by SpecializationAndEnablementRegistryCBP.
 */
public interface JrSpecializationAndEnablementRegistry {

  /**
   * The beans that the given bean specializes, computed afresh (the cached answer is dropped first).
   */
  Set<?> jrResolveSpecializedBeans(Object bean);
}
