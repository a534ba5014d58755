package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Hash map of the agent.
 */
public class DefaultHashMap<K, V> extends HashMap<K, V> {

  public DefaultHashMap() {
    super();
  }

  public DefaultHashMap(int capacity) {
    super(capacity);
  }

  public DefaultHashMap(Map<? extends K, ? extends V> map) {
    super(map);
  }
}
