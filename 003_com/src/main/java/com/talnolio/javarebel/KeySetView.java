package com.talnolio.javarebel;

import java.util.AbstractSet;
import java.util.Iterator;

class KeySetView extends AbstractSet {

  private final EntryMap map;

  KeySetView(EntryMap map) {
    this.map = map;
  }

  public Iterator iterator() {
    return new EntryIterator(map);
  }

  public int size() {
    return map.size();
  }

  public boolean contains(Object k) {
    return map.containsKey(k);
  }

  public boolean remove(Object k) {
    return map.remove(k) != null;
  }

  public void clear() {
    map.clear();
  }

}
