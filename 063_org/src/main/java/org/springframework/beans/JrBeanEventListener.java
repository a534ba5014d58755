package org.springframework.beans;

import java.util.Set;

/**
 * Told about the bean classes that may have changed after a reload.
 */
public interface JrBeanEventListener {

  void beansMayHaveChanged(Set classes);
}
