/*
 * Thread local whose initial value in each thread is a new, empty HashSet of strings.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

class ThreadLocalStringSet extends ThreadLocal {
  protected Set<String> createSet() {
    return new HashSet<String>();
  }

  @Override
  protected Object initialValue() {
    return createSet();
  }
}
