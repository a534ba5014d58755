/*
 * LinkedHashMap backing TimedCache. After each insertion it drops its eldest entry when the size
 * exceeds TimedCache.MAX_ENTRIES or that entry has expired.
 */
package com.talnolio.javarebel;

import java.util.LinkedHashMap;
import java.util.Map;

class ExpiringLruMap
  extends LinkedHashMap {

  private static final long serialVersionUID = 1L;

  ExpiringLruMap(TimedCache owner, int initialCapacity, float loadFactor, boolean accessOrder) {
    super(initialCapacity, loadFactor, accessOrder);
    this.owner = owner;
  }

  final TimedCache owner;

  /**
   * Removes at most one entry per put, so other expired entries stay until TimedCache.get reaches
   * them. With access order, the eldest entry is the least recently used.
   */
  protected boolean removeEldestEntry(Map.Entry entry) {
    boolean remove = false;
    int size = this.size();
    if (size > TimedCache.MAX_ENTRIES) {
      // size limit reached
      remove = true;
    } else {
      // check age of the eldest element
      long now = System.currentTimeMillis();
      TimedEntry eldest = (TimedEntry)entry.getValue();
      if (now > eldest.expiresAt) {
        remove = true;
      }
    }
    return remove;
  }
}
