package org.springframework.beans;

/**
 * Told about each bean that the factory created.
 */
public interface JrBeanCreationListener {

  void beanCreated(Object bean);
}
