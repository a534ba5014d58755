/*
 * Declares a bean eligibility check by class, instance and name, plus reset and was-eligible
 * queries.
 */
package org.zeroturnaround.javarebel.spring;

public interface JrBeanPostProcessor {
  boolean jrIsEligible(Class<?> beanClass, Object bean, String beanName);
  void jrReset();
  public boolean jrWasEligible();
}
