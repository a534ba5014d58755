package com.talnolio.javarebel;

import java.util.Map;

/**
 * A {@link java.util.Map Map} that also offers a {@link #putIfAbsent putIfAbsent} operation.
 */
public interface PutIfAbsentMap extends Map {

  /**
   * Puts the value only if the key is not already present.
   * @param key the key
   * @param value the value
   */
  public Object putIfAbsent(Object key, Object value);
}
