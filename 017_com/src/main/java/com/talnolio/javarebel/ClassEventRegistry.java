/*
 * Keeps listeners sorted by PrioritizedItemComparator, each keyed by an IdentityKey wrapping the
 * object. Adding the same object again replaces its entry rather than duplicating it. A hash map
 * finds an entry and a TreeSet gives the order. getItems hands out an unmodifiable snapshot that
 * is kept until the next change.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class ClassEventRegistry {

  Map itemsByKey = new HashMap();
  Set sortedItems = new TreeSet(new PrioritizedItemComparator(null));

  List cachedList = null; // Cached snapshot, reset on every change.


  private ClassEventRegistry() { }

  public void add(int order, Object l) {
    PrioritizedItem i = new PrioritizedItem(l, order);
    // Replacing an entry must also take the old item out of the sorted set, or the listener would
    // show up twice in getItems.
    PrioritizedItem old = (PrioritizedItem) itemsByKey.put(new IdentityKey(l), i);
    if (old != null) {
      sortedItems.remove(old);
    }
    sortedItems.add(i);

    cachedList = null;
  }

  public void removeItem(PrioritizedItem p) {
    if (p == null) {
      return;
    }
    // Removes by value, since the caller holds the item, not the listener used as key.
    itemsByKey.values().remove(p);
    sortedItems.remove(p);

    cachedList = null;
  }

  public boolean remove(Object l) {
    IdentityKey key = new IdentityKey(l);
    PrioritizedItem p = (PrioritizedItem) itemsByKey.remove(key);
    if (p == null) {
      return false;
    }
    cachedList = null;
    return sortedItems.remove(p);
  }

  public boolean contains(Object l) {
    IdentityKey key = new IdentityKey(l);
    return itemsByKey.containsKey(key);
  }

  /**
   * The snapshot is never changed afterwards; a later add or remove makes the next call build a
   * new list.
   */
  public List /* PrioritizedItem */getItems() {
    if (cachedList == null) {
      cachedList = Collections
          .unmodifiableList(new ArrayList(sortedItems));
    }
    return cachedList;
  }

  ClassEventRegistry(LinkedListThreadLocal marker) {
    this();
  }

}
