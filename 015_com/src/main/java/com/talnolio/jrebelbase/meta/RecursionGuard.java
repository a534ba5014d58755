/*
 * Keeps, for each thread, an identity set of objects currently being processed. Callers add before
 * the work, remove in a finally block, and check contains to avoid re-entering. The thread-local
 * is cleared once its set becomes empty.
 */
package com.talnolio.jrebelbase.meta;


import java.util.Set;
import java.util.Collections;
import java.util.IdentityHashMap;

/**
 * Per-thread guard against recursive resolution of the same object.
 */
class RecursionGuard {
  private RecursionGuard() {
  }

  private static final ThreadLocal<Set<Object>> activeSet = new ThreadLocal<Set<Object>>();

  static boolean contains(Object o) {
    Set<Object> set = activeSet.get();
    return set != null && set.contains(o);
  }

  static void add(Object o) {
    Set<Object> set = activeSet.get();
    if (set == null) {
      // Identity comparison means equal but distinct objects are tracked separately.
      set = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
      activeSet.set(set);
    }
    set.add(o);
  }

  static void remove(Object o) {
    Set<Object> set = activeSet.get();
    if (set != null) {
      set.remove(o);
      if (set.isEmpty()) {
        activeSet.remove();
      }
    }
  }
}
