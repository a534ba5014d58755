/*
 * Keeps one ListenerEntry per key, found through a TargetWrapper, and the same entries in a
 * TreeSet ordered by ItemComparator. getSorted caches an unmodifiable snapshot, and every mutation
 * discards that cache.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Index that can provide lists sorted by priority.
 */
class SortedIndex {

  Map<TargetWrapper, ListenerEntry> indexByKey = new HashMap<TargetWrapper, ListenerEntry>();
  Set<ListenerEntry> sortedItems = new TreeSet<ListenerEntry>(new ItemComparator());
  // Cache
  List<ListenerEntry> sortedCache = null;

  public void add(int priority, Object key) {
    ListenerEntry e = new ListenerEntry(key, priority);
    // Re-adding a key replaces its entry, and the old entry is removed from the sorted set so each
    // key appears there once with its latest priority.
    ListenerEntry old = indexByKey.put(new TargetWrapper(key), e);
    if (old != null)
      sortedItems.remove(old);
    sortedItems.add(e);
    sortedCache = null;
  }

  public void remove(ListenerEntry e) {
    if (e == null)
      return;
    // Looks up by the entry's listener and removes the given entry from the set, even if the map
    // held a different entry for that listener.
    indexByKey.remove(new TargetWrapper(e.listener));
    sortedItems.remove(e);
    sortedCache = null;
  }

  public boolean removeKey(Object key) {
    ListenerEntry e = (ListenerEntry) indexByKey.remove(new TargetWrapper(key));
    if (e == null)
      return false;
    sortedCache = null;
    return sortedItems.remove(e);
  }

  public boolean containsKey(Object key) {
    return indexByKey.containsKey(new TargetWrapper(key));
  }

  public List<ListenerEntry> getSorted() {
    if (sortedCache == null) {
      // The snapshot is a copy, so later mutations do not change lists already returned.
      sortedCache = Collections.unmodifiableList(new ArrayList<ListenerEntry>(sortedItems));
    }
    return sortedCache;
  }

}
