/*
 * Gives each thread its own empty hash set of classes, created on the thread's first get.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

class ThreadLocalClassSet extends ThreadLocal<Set<Class<?>>> {

  protected Set<Class<?>> createSet() {
    return new HashSet<>();
  }

  @Override
  protected Set<Class<?>> initialValue() {
    return createSet();
  }
}
