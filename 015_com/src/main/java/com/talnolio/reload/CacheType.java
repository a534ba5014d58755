/*
 * Names the three cache types, each with the suffix that ends a cache key. fromSuffix maps a
 * suffix back to its type using a table filled from values() when the class loads.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.IdentityWeakMap;

import java.util.Map;

public enum CacheType {
  SYSTEM(".s"), UPDATABLE(".u"), UPDATABLE2(".u2");
  final String suffix;

  public static CacheType forFlags(boolean system, boolean primary) {
    if (!system) return SYSTEM;
    return primary ? UPDATABLE : UPDATABLE2;
  }

  CacheType(String suffix) {
    this.suffix = suffix;
  }

  String getSuffix() {
    return suffix;
  }

  static CacheType fromSuffix(String suffix) {
    return bySuffix.get(suffix);
  }

  private static final Map<String, CacheType> bySuffix = new IdentityWeakMap<String, CacheType>();

  static {
    for (CacheType ct : CacheType.values())
      bySuffix.put(ct.suffix, ct);
  }
}
