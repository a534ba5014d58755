/*
 * A HashMap whose put and get go to a separate SafeHashMap, while every other inherited operation
 * still sees the superclass's own, untouched storage.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.SafeHashMap;

import java.util.HashMap;
import java.util.Map;

class DelegatingMap<K, V> extends HashMap<K, V> {

  private static final long serialVersionUID = 1;

  private final Map<K, V> delegate = new SafeHashMap<K, V>();

  @Override
  public V put(K k, V v) {
    return delegate.put(k, v);
  }

  @Override
  public V get(Object key) {
    return delegate.get(key);
  }
}
