/*
 * Gives each thread its own empty HashSet, which TransformState uses for the classes being
 * retransformed.
 */
package com.talnolio.jrebelbase.util;

import java.util.HashSet;

import java.util.Set;

class RetransformSetLocal extends ThreadLocal {

  protected Set<Class<?>> newSet() {
    return new HashSet<>();
  }

  @Override
  protected Object initialValue() {
    return newSet();
  }
  
}
