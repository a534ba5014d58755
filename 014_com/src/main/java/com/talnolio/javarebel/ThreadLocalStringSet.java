/*
 * Gives each thread its own HashSet of strings, created on first access.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

final class ThreadLocalStringSet extends ThreadLocal {

  protected Set<String> createSet() {
    return new HashSet();
  }

  @Override
  protected Object initialValue() {
    return createSet();
  }
}
