package org.zeroturnaround.javarebel.integration.vaadin.spring;

/**
 * Interface injected into SpringViewDisplayRegistrationBean
 * to expose its bean class and bean name.
 */
public interface JrSpringViewDisplayRegistrationBean {
  /**
   * Implemented on SpringViewDisplayRegistrationBean by added getters that return its beanClass
   * and beanName fields.
   */
  Class<?> getBeanClass();
  String getBeanName();
}
