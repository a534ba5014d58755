/*
 * A live view of an EntryMap's values. size, contains and clear go straight to the map and
 * iteration uses ValuesIterator, so the view always reflects the map's current contents.
 */
package com.talnolio.javarebel;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * View of the values of an {@link EntryMap}.
 */
class ValuesCollection extends AbstractCollection {

  private final EntryMap map;

  ValuesCollection(EntryMap map) {
    this.map = map;
  }

  public Iterator iterator() {
    return new ValuesIterator(map);
  }

  public int size() {
    return map.size();
  }

  public boolean contains(Object v) {
    return map.containsValue(v);
  }

  public void clear() {
    map.clear();
  }
}
