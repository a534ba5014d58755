/*
 * HashMap counter whose get returns 0 for an absent key instead of null, so callers can write
 * get(key) + 1 without a null check.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

class CountingMap extends HashMap<Integer, Integer> {
  private static final long serialVersionUID = 1L;
  CountingMap(ListMatcher<?> owner) {
    this.owner = owner;
  }
  final ListMatcher<?> owner;
  public Integer getOrZero(Object key) {
    Integer result = super.get(key);
    return result != null ? result : 0;
  }

  @Override
  public Integer get(Object key) {
    return this.getOrZero(key);
  }
}
