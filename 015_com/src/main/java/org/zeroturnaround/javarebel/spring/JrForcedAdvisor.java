package org.zeroturnaround.javarebel.spring;

/**
 * Implemented by interceptors and advisors that decide themselves whether they apply to a class.
 */
public interface JrForcedAdvisor {

  /**
   * Decides per target class, not per method or instance.
   */
  public boolean jrShouldApplyTo(Class<?> targetClass);
}
