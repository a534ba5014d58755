/*
 * HashMap of Integer counts whose get returns 0 instead of null for absent keys, so a count can be
 * incremented with no null check.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

final class CountMap extends HashMap {
  private static final long serialVersionUID = 1L;

  public Integer getOrZero(Object key) {
    Integer c = (Integer)super.get(key);
    return Integer.valueOf(c != null ? c.intValue() : 0);
  }

  public Object get(Object key) {
    return getOrZero(key);
  }
}
