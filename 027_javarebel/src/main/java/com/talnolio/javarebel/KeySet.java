/*
 * Exposes the keys of a SegmentedHashMap as a Set view that holds no data of its own: size,
 * contains, remove and clear each call straight into the backing map.
 */
package com.talnolio.javarebel;

import java.util.AbstractSet;
import java.util.Iterator;

final class KeySet extends AbstractSet {
    private final SegmentedHashMap backingMap;

    KeySet(SegmentedHashMap map) {
        this.backingMap = map;
    }

  public final Iterator iterator() {
        // Iteration is handed to a ValueWrapper over the same map.
        return new ValueWrapper(this.backingMap);
    }

  public final int size() {
        return this.backingMap.size();
    }

  public final boolean contains(Object candidate) {
        return this.backingMap.containsKey(candidate);
    }

  public final boolean remove(Object o) {
        if (this.backingMap.remove(o) != null) {
      return true;
        } else {
      return false;
        }
    }

  public final void clear() {
        this.backingMap.clear();
    }
}
