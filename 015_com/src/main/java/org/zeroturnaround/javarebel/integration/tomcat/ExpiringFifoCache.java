/*
 * Keeps up to five key/value pairs, each visible to get for one second after set. Both methods
 * synchronize on the cache instance. Null keys are ignored by set and give null from get.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

public class ExpiringFifoCache {
  // small fixed-size cache whose entries expire after timeoutMillis
  private static final long timeoutMillis = 1000L;
  /**
   * The array has a fixed size of five slots and never grows.
   */
  private final Entry[] data = new Entry[5];
  
  public synchronized void set(Object key, Object value) {
    if (key == null) {
      return;
    }
    // If no slot is empty or expired, index stays 0, so slot 0 is overwritten.
    int index = 0;
    
    long now = System.currentTimeMillis();
    // The loop clears any earlier entry for the same key and then picks the last slot that is
    // empty or older than one second. Example: if slots 1 and 3 are empty and the others are
    // fresh, the new entry goes into slot 3.
    for (int i = 0; i < data.length; i++) {
      if (data[i] != null && data[i].key.equals(key)) {
        data[i] = null;
      }
      if (data[i] == null || data[i].added < now - timeoutMillis) {
        index = i;
      }
    }
    data[index] = new Entry(key, value, now);
  }
  
  public synchronized Object get(Object key) {
    if (key == null) {
      return null;
    }
    // An entry added exactly timeoutMillis ago still counts as live.
    long threshold = System.currentTimeMillis() - timeoutMillis;
    for (int i = 0; i < data.length; i++) {
      Entry e = data[i];
      if (e != null && e.added >= threshold && e.key.equals(key)) {
        return e.value;
      }
    }
    return null;
  }
  
  static class Entry {
    Entry(Object key, Object value, long added) {
      this.key = key;
      this.value = value;
      this.added = added;
    }
    
    final Object key;
    final Object value;
    final long added;
  }
  
}
