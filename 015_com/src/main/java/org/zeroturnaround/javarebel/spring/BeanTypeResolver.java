/*
 * Declares lookups of a bean's type by name, an initialization check and bean definition names.
 */
package org.zeroturnaround.javarebel.spring;

public interface BeanTypeResolver {
  String getType(String beanName) throws Exception;
  boolean isInitialized();
  String[] getBeanDefinitionNames();
}
