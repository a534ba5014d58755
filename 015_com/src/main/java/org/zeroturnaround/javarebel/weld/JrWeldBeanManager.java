package org.zeroturnaround.javarebel.weld;

/**
 * An interface that should be implemented by BeanManagerImpl from org.jboss.weld.manager.
 */
public interface JrWeldBeanManager {

  void jrRescan();
}
