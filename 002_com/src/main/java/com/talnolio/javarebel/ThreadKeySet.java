/*
 * Supplies each thread its own empty HashSet of strings on first get; ActiveKeySet keeps its marks
 * in it.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

class ThreadKeySet extends ThreadLocal {
  
  protected Set<String> createSet() {
    return new HashSet<String>();
  }

  @Override
  protected Object initialValue() {
    return createSet();
  }
}
