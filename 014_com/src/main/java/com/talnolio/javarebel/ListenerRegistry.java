/*
 * Keeps each listener entry twice: in a HashMap by ListenerKey for lookup and removal, and in a
 * TreeSet ordered by ListenerComparator for iteration. Any change drops cachedList, and getEntries
 * rebuilds it as an unmodifiable copy, so a list already handed out never changes afterwards.
 * Nothing here is synchronized; callers lock around it.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class ListenerRegistry {

  Map<ListenerKey, ListenerEntry> entriesByKey = new HashMap<ListenerKey, ListenerEntry>();
  Set<ListenerEntry> sortedEntries = new TreeSet<ListenerEntry>(new ListenerComparator());
  List<ListenerEntry> cachedList = null;

  public void addListener(int sequenceNumber, Object listener) {
    ListenerEntry e = new ListenerEntry(listener, sequenceNumber);
    entriesByKey.put(new ListenerKey(listener), e);
    sortedEntries.add(e);
    cachedList = null;
  }

  public void removeEntry(ListenerEntry e) {
    if (e == null)
      return;
    // Removal by value through the map's values view, which drops one mapping whose value equals
    // e.
    entriesByKey.values().remove(e);
    sortedEntries.remove(e);
    cachedList = null;
  }

  public boolean removeListener(Object listener) {
    ListenerEntry e = entriesByKey.remove(new ListenerKey(listener));
    if (e == null) {
      return false;
    }
    cachedList = null;
    return sortedEntries.remove(e);
  }

  public boolean containsListener(Object listener) {
    return entriesByKey.containsKey(new ListenerKey(listener));
  }

  public List<ListenerEntry> getEntries() {
    if (cachedList == null)
      cachedList = Collections.unmodifiableList(new ArrayList<ListenerEntry>(sortedEntries));
    return cachedList;
  }

}
