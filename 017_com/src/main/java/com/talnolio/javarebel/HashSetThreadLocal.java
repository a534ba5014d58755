/*
 * Gives each thread its own empty HashSet, created on that thread's first get.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

final class HashSetThreadLocal extends ThreadLocal {
  protected Set createSet() {
    return new HashSet();
  }

  protected Object initialValue() {
    return createSet();
  }
}
