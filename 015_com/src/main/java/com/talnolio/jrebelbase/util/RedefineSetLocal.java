package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.SimpleSet;

import java.util.Set;

class RedefineSetLocal extends ThreadLocal {

  protected Set<Class<?>> newSet() {
    return new SimpleSet<>();
  }

  /**
   * Each thread gets its own empty set on its first get().
   */
  @Override
  protected Object initialValue() {
    return newSet();
  }
}
