package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link java.lang.ThreadLocal} that gives each thread its own empty set.
 */
class ThreadLocalSet extends ThreadLocal {

  protected Set<String> newSet() {
    return new HashSet<String>();
  }

  @Override
  protected Object initialValue() {
    // Called on a thread's first get, so every thread starts with its own empty HashSet.
    return newSet();
  }
}
