/*
 * Gives each thread its own empty HashSetBase of classes, created on the first get.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.HashSetBase;

import java.util.Set;

/* default */class RetransformedClassesLocal extends ThreadLocal {

  protected Set<Class<?>> createSet() {
    return new HashSetBase<Class<?>>();
  }

  @Override
  protected Object initialValue() {
    return createSet();
  }
}
