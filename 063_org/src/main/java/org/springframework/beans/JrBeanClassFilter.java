package org.springframework.beans;

/**
 * Decides which changed classes JrBeanReloader.processQueue reprocesses now; rejected classes stay
 * queued.
 */
public interface JrBeanClassFilter {

  boolean filter(Class klass);

  void beforeBeanReprocessed(String beanName);
}
