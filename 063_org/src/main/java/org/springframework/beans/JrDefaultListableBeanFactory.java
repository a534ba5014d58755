package org.springframework.beans;

import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * Implemented by DefaultListableBeanFactory once DefaultListableBeanFactoryCBP has patched it.
 */
public interface JrDefaultListableBeanFactory extends ConfigurableListableBeanFactory {

  JrBeanReloader getReloader();

  JrBeanFactoryData getBeanFactoryData();

  /**
   * Singleton instances with their merged definitions, as a map of bean name to
   * BeanWithDefinition.
   */
  Map jrGetSingletons();

  boolean hasSingletonClass(Class klass);

  Map jrGetBeanDefinitionMap();

  void jrRemoveBeanDefinition(String beanName);

  void jrReInstantiateSingletons() throws BeansException;

  Object jrFindAnnotationOnBean(String beanName, Class annotationType);

  void jrAutowire(String beanName, Object bean, RootBeanDefinition bd);

  boolean isLocked();

  Object getBeanFactoryLock();
}
