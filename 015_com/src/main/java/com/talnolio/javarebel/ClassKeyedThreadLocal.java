/*
 * Gives each thread its own insertion-ordered map from Class keys to ThreadScopedValue entries,
 * created on first get.
 */
package com.talnolio.javarebel;

import java.util.LinkedHashMap;

final class ClassKeyedThreadLocal extends ThreadLocal {
  protected LinkedHashMap<Class<?>, ThreadScopedValue> createMap() {
      return new LinkedHashMap<Class<?>, ThreadScopedValue>();
    }

  @Override
  protected Object initialValue() {
      return createMap();
    }
}
