/*
 * Thread-safe map whose entries expire TTL_MILLIS after put and which keeps about MAX_ENTRIES
 * entries in access order. get drops an expired entry lazily, and ExpiringLruMap evicts on put.
 */
package com.talnolio.javarebel;

import java.util.Map;

class TimedCache<T, S> {
  final static long TTL_MILLIS = PluginConfig.getReloadCheckInterval();

  final static int MAX_ENTRIES = PluginConfig.getResourceLru();

  private final Map<T, TimedEntry<S>> entries = new ExpiringLruMap(this, MAX_ENTRIES, 1f, true);

  synchronized void put(T key, S value) {
    TimedEntry<S> entry = new TimedEntry<S>(value);
    entries.put(key, entry);
  }

  /**
   * Returns null both for absent and for expired keys, so callers store a marker to record a miss.
   */
  synchronized S get(T key) {
    TimedEntry timedEntry = (TimedEntry)entries.get(key);
    if (timedEntry != null) {
      long now = System.currentTimeMillis();
      if (now < timedEntry.expiresAt) {
        return (S)timedEntry.value;
      } else {
        entries.remove(key);
      }
    }
    return null;
  }

  synchronized void clear() {
    entries.clear();
  }
}
