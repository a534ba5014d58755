package org.springframework.beans;

/**
 * A bean definition that remembers whether the current reload already scanned it.
 */
public interface JrBeanDefinition {

  void setScanned(boolean scanned);
}
