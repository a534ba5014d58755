/*
 * Gives each thread its own empty name-to-count map for DependentTypeLoader.LOAD_COUNTS.
 */
package com.talnolio.javarebel;

import java.util.Map;

final class LoadCountLocal extends ThreadLocal {
  protected Map<String,Integer> createCountMap () { return new DefaultHashMap<String,Integer>(); }

  @Override
  protected Object initialValue() { return createCountMap(); }
}
