/*
 * Gives each thread its own empty HashSet on first get; backs ClassLoadUtil's set of classes under
 * member registration.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

class ClassSetThreadLocal extends ThreadLocal {
  
  protected Set<Class<?>> createSet() {
    return new HashSet<Class<?>>();
  }
  
  @Override
  protected Object initialValue() {
    return createSet();
  }
}
