package org.zeroturnaround.javarebel.integration.spring.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * A singleton instance together with its merged bean definition.
 */
public class BeanWithDefinition {

  private final RootBeanDefinition beanDefinition;
  private final Object bean;

  public BeanWithDefinition(RootBeanDefinition beanDefinition, Object bean) {
    this.beanDefinition = beanDefinition;
    this.bean = bean;
  }

  public RootBeanDefinition getBeanDefinition() {
    return beanDefinition;
  }

  public Object getBean() {
    return bean;
  }
}
