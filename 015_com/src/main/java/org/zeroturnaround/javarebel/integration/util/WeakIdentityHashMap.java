package org.zeroturnaround.javarebel.integration.util;

import com.talnolio.javarebel.WeakIdentityHashMap2;

/**
 * Map with weakly held keys compared by identity (==); the map itself is WeakIdentityHashMap2.
 */
public class WeakIdentityHashMap<K, V> extends WeakIdentityHashMap2<K, V> {

  public WeakIdentityHashMap() {
    super();
  }

  public WeakIdentityHashMap(int initCapacity) {
    super(initCapacity);
  }
}
