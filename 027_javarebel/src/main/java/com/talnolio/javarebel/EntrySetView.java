package com.talnolio.javarebel;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A live view of the map's entries: remove and clear write through to the map.
 */
final class EntrySetView extends AbstractSet {
  private final SegmentedHashMap map;

  EntrySetView(SegmentedHashMap map) {
    this.map = map;
  }

  public final Iterator iterator() {
    return new EntryIterator(map);
  }

  public final int size() {
    return map.size();
  }

  public final boolean contains(Object o) {
    if (!(o instanceof Map.Entry)) return false;
    Map.Entry e = (Map.Entry) o;
    if (e.getKey() == null) return false;
    Object v = map.get(e.getKey());
    return v != null && v.equals(e.getValue());
  }

  /**
   * Removes the entry only while its key still maps to the same value.
   */
  public final boolean remove(Object o) {
    if (!(o instanceof Map.Entry)) return false;
    Map.Entry e = (Map.Entry) o;
    if (e.getKey() == null || e.getValue() == null) return false;
    return map.removeEntry(e.getKey(), e.getValue()) != null;
  }

  public final void clear() {
    map.clear();
  }
}
