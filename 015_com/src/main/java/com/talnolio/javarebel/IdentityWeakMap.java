package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Hash map of the caches and lookup tables (class names, members, loaders to their tables).
 * Keys are compared with equals: the String keys of its callers are not interned.
 */
public class IdentityWeakMap<K, V> extends HashMap<K, V> {

  private static final long serialVersionUID = 1L;

  public IdentityWeakMap() {
    super();
  }

  public IdentityWeakMap(int initialCapacity) {
    super(initialCapacity);
  }

  public IdentityWeakMap(Map<? extends K, ? extends V> m) {
    super(m);
  }
}
