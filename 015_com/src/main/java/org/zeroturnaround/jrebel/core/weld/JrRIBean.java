package org.zeroturnaround.jrebel.core.weld;

import java.lang.annotation.Annotation;
import java.util.Set;

/**
 * It's a base interface for wrapping classes that have WELD exposed methods.
 */
public interface JrRIBean {

  void jrCleanupFromBeanStore();

  Class<?> getBeanClass();

  Set<Annotation> getQualifiers();

  /**
   * Elements are typed as Object, so callers cast to the runtime type.
   */
  Set<Object> getInjectionPoints();

  String getId();

}
