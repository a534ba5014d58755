package org.jvnet.hk2.internal;

/**
 * Added to ServiceLocatorImpl by ServiceLocatorImplCBP.
 */
public interface JrServiceLocator {

  JrServiceLocatorReloader getReloader();

  void setReloader(JrServiceLocatorReloader reloader);

  /**
   * Reifies the descriptor of the class again, so that it reads the reloaded class.
   */
  void rerife(Class<?> clazz);
}
