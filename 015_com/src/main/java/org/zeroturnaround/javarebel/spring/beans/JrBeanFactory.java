/*
 * Declares how to register bean event listeners, reloadable bean class sources, and controller
 * objects with their bean names.
 */
package org.zeroturnaround.javarebel.spring.beans;

public interface JrBeanFactory {

  public void jrAddBeanEventListener(JrBeanEventListener listener);

  public void addSpringReloadableBeanClassSource(JrReloadableBeanClassSource fpbpp);

  public void registerController(Object controller, String beanName);
}
