/*
 * Carries one bean-change notification: the factory object plus read-only views of the affected
 * classes and bean names. The views wrap the caller's sets rather than copying them.
 */
package org.zeroturnaround.javarebel.spring.beans;

import java.util.Collections;
import java.util.Set;

public class BeanChangeEvent {

  public final Object beanFactory;

  public final Set<Class<?>> classes;

  public final Set<String> beanNames;

  public BeanChangeEvent(Object beanFactory, Set<Class<?>> classes, Set<String> beanNames) {
    this.beanFactory = beanFactory;
    this.classes = Collections.unmodifiableSet(classes);
    this.beanNames = Collections.unmodifiableSet(beanNames);
  }

}
