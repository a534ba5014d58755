package com.talnolio.javarebel;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * A live view of the map's values: clear writes through to the map.
 */
final class SegmentedValuesView extends AbstractCollection {
  private final SegmentedHashMap map;

  SegmentedValuesView(SegmentedHashMap map) {
    this.map = map;
  }

  public final Iterator iterator() {
    return new ValueView(map);
  }

  public final int size() {
    return map.size();
  }

  public final boolean contains(Object value) {
    return value != null && map.containsValue(value);
  }

  public final void clear() {
    map.clear();
  }
}
