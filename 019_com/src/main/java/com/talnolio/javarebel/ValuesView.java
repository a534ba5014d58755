package com.talnolio.javarebel;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class provides a collection view of the values contained in this map.
 */
class ValuesView extends AbstractCollection {
  private final RedBlackMap map;

  ValuesView(RedBlackMap outerR) {
    map = outerR;
  }

  /**
   * Create a new iterator of the values in the map.
   */
  public Iterator iterator() {
    // Walks tree 0, so values come out in key order rather than value order.
    return new ValueIterator(this, 0);
  }

  /**
   * Return the size of the map.
   */
  public int size() {
    return map.size();
  }

  /**
   * True if the specified value is in the value set.
   */
  public boolean contains(Object value) {
    return map.containsValue(value);
  }

  /**
   * Reports true only if the node count dropped, that is, a node really was removed.
   */
  public boolean remove(Object value) {
    int modcount = RedBlackMap.nodeCount(map);
    map.removeValue(value);
    return (RedBlackMap.nodeCount(map) != modcount);
  }

  public boolean removeAll(Collection elementsToBeRemoved) {

    boolean changed = false;

    Iterator iterator = elementsToBeRemoved.iterator();

    while (iterator.hasNext()) {
      // True if any single removal returned non-null. Every element is tried regardless.
      if (map.removeValue(iterator.next()) != null) {
        changed = true;
      }
    }

    return changed;
  }

  public void clear() {
    map.clear();
  }

  static RedBlackMap getMap(ValuesView vs) {
    return vs.map;
  }

}
