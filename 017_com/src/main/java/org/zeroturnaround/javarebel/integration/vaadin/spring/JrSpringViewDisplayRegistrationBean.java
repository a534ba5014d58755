/*
 * Accessors for a bean's class and name, which SpringViewDisplayRegistrationBeanCBP adds to a
 * class.
 */
package org.zeroturnaround.javarebel.integration.vaadin.spring;

public interface JrSpringViewDisplayRegistrationBean {

  Class getBeanClass();

  String getBeanName();
}
