/*
 * Reload listener that removes each reloaded class as a key from a shared cache, which must be a
 * Map or else a Dictionary, locking on the cache object itself while it does so.
 */
package com.talnolio.javarebel;

import java.util.Dictionary;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Removes class instance from the cache when it is reloaded.
 */
final class ClassCacheRemover implements ClassEventListener {
  final Object cache;

  ClassCacheRemover(Object cache) {
    this.cache = cache;
  }

  public void onClassEvent(int i, Class<?> cls) {
    synchronized (cache) {
      if (cache instanceof Map) {
        ((Map)cache).remove(cls);
      } else {
        ((Dictionary)cache).remove(cls);
      }
    }
  }

  public int priority() {
    return 999900;
  }

}
