/*
 * Callback interface that receives one BeanChangeEvent per notification.
 */
package org.zeroturnaround.javarebel.spring.beans;

public interface JrBeanEventListener {

  public void beansMayHaveChanged(BeanChangeEvent event);

}
