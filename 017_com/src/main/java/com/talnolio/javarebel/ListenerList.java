/*
 * Keeps each listener entry both in a key-indexed map, for lookup and removal by listener, and in
 * a priority-sorted set, for ordered iteration. Every change clears cachedList, so getListeners
 * rebuilds an unmodifiable snapshot.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class ListenerList {

  /**
   * identity map of entry key to entries
   */
  Map byKey;

  /**
   * sorted set of entries ordered by priority and insertion time
   */
  Set sortedEntries;

  /**
   * cached read-only view of the entries.
   */
  List cachedList = null;

  ListenerList() {
    byKey = new HashMap();
    sortedEntries = new TreeSet(new PriorityComparator2());
  }

  public void addListener(int seq, Object key) {
    ListenerEntry e = new ListenerEntry(key, seq);
    byKey.put(new ListenerKey(key), e);
    sortedEntries.add(e);
    cachedList = null;
  }

  public void removeEntry(ListenerEntry e) {
    if (e == null) return;
    // The entry's key is not at hand, so the entry is removed from the map by value.
    byKey.values().remove(e);
    sortedEntries.remove(e);
    cachedList = null;
  }

  public boolean removeListener(Object key) {
    ListenerEntry e = (ListenerEntry)byKey.remove(new ListenerKey(key));
    if (e == null) return false;
    cachedList = null;
    return sortedEntries.remove(e);
  }

  public boolean containsListener(Object key) {
    return byKey.containsKey(new ListenerKey(key));
  }

  public List getListeners() {
    if (cachedList == null) {
      // A fresh copy, so lists handed out earlier are not changed by later updates.
      cachedList = Collections.unmodifiableList(new ArrayList(sortedEntries));
    }
    return cachedList;
  }

}
