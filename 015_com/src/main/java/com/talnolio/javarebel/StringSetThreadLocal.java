/*
 * Gives each thread its own empty HashSet of strings, created the first time that thread reads it.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

final class StringSetThreadLocal extends ThreadLocal {
  /**
   * Protected so a subclass can supply another set type.
   */
  protected Set<String> newSet() {
    return new HashSet<String>();
  }
  
  @Override
  protected Object initialValue() {
    return newSet();
  }
}
