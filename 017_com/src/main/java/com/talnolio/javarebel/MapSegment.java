package com.talnolio.javarebel;

import java.io.Serializable;

/**
 * One segment of a concurrent hash map. Writers hold the lock, while readers go without it and
 * rely on the volatile count and table.
 */
final class MapSegment extends SegmentLock implements Serializable {

  private static final long serialVersionUID = 2249069246763182397L;

  /**
   * Written last by every structural change, so a reader that reads it first also sees the
   * preceding writes.
   */
  transient volatile int count;


  transient int modCount;


  /**
   * The table grows once count exceeds this value, which is capacity times loadFactor, e.g. 16 *
   * 0.75 = 12.
   */
  transient int threshold;


  transient volatile HashNode[] table;

  final float loadFactor;

  /**
   * Indexes are hash & (length - 1), so the capacity should be a power of two for every slot to be
   * reachable.
   */
  MapSegment(int initialCapacity, float lf) {
    loadFactor = lf;
    setTable(HashNode.newArray(initialCapacity));
  }

  static final MapSegment[] newSegmentArray(int ssize) {
    return new MapSegment[ssize];
  }

  void setTable(HashNode[] newTable) {
    threshold = (int) (newTable.length * loadFactor);
    table = newTable;
  }


  HashNode entryAt(int hash) {
    HashNode[] tab = table;
    return tab[hash & (tab.length - 1)];
  }


  /**
   * A null value seen without the lock may belong to a node whose value is not yet visible.
   * Re-reading under the lock returns the written value.
   */
  Object  loadValue(HashNode e) {
    lock();
    try {
      return e.value; // re-read
    } finally {
      unlock();
    }
  }

  /**
   * Implementation of Map.get.
   * @param key the key
   * @param hash the hash code for key
   * @return the value, or null if the key is not present
   */
  Object get(Object key, int hash) {
    if (count != 0) { // read-volatile
      HashNode e = entryAt(hash);
      while (e != null) {
        // key must be non-null, because key.equals is called on it.
        if (e.hash == hash && key.equals(e.key)) {
          Object v = e.value;
          if (v != null)
            return v;
          return loadValue(e); // recheck
        }
        e = e.next;
      }
    }
    return null;
  }

  /**
   * Implementation of Map.containsKey
   * @param key the key
   * @param hash the hash code for key
   * @return true if contains key
   */
  boolean containsKey(Object key, int hash) {
    if (count != 0) { // read-volatile
      HashNode e = entryAt(hash);
      while (e != null) {
        if (e.hash == hash && key.equals(e.key))
          return true;
        e = e.next;
      }
    }
    return false;
  }

  /**
   * Implementation of Map.containsValue
   * @param value the value
   * @return true if contains value
   */
  boolean containsValue(Object value) {
    if (count != 0) { // read-volatile
      HashNode[] tab = table;
      int len = tab.length;
      for (int i = 0 ; i < len; i++) {
        HashNode e = tab[i];
        while (e != null) {
          Object v = e.value;
          if (v == null) // recheck
            v = loadValue(e);
          if (value.equals(v))
            return true;
          e = e.next;
        }
      }
    }
    return false;
  }

  /**
   * Implementation of Map.replace(Object, Object, Object)
   * @param key the key
   * @param hash the hash code for key
   * @param oldValue the value expected
   * @param newValue the new value
   * @return true if oldValue was equal and replacement occurred.
   */
  boolean replaceIfEqual(Object key, int hash, Object oldValue, Object newValue) {
    // Changes the value in place only, so count and modCount stay the same. oldValue must be
    // non-null.
    lock();
    try {
      HashNode e = entryAt(hash);
      while (e != null && (e.hash != hash || !key.equals(e.key)))
        e = e.next;

      boolean replaced = false;
      if (e != null && oldValue.equals(e.value)) {
        replaced = true;
        e.value = newValue;
      }
      return replaced;
    } finally {
      unlock();
    }
  }

  /**
   * Implementation of Map.replace(Object, Object)
   * @param key the key
   * @param hash the hash code for key
   * @param newValue the value to set
   * @return the previous value, or null if key was not mapped.
   */
  Object  replaceValue(Object key, int hash, Object newValue) {
    lock();
    try {
      HashNode e = entryAt(hash);
      while (e != null && (e.hash != hash || !key.equals(e.key)))
        e = e.next;

      Object oldValue = null;
      if (e != null) {
        oldValue = e.value;
        e.value = newValue;
      }
      return oldValue;
    } finally {
      unlock();
    }
  }

  /**
   * Implementation of Map.put(Object, Object)
   * @param key the key
   * @param hash the hash code for key
   * @param value the value to set
   * @param onlyIfAbsent if should not insert if already present
   * @return the previous value, or null if key was not mapped.
   */
  Object  putEntry(Object key, int hash, Object value, boolean onlyIfAbsent) {
    lock();
    try {

      int c = count;
      // c is the count after insertion. With threshold 12, inserting the 14th entry triggers the
      // rehash. The check also runs when the key turns out to be present already.
      if (c++ > threshold) // ensure capacity
        rehash();
      HashNode[] tab = table;
      int index = hash & (tab.length - 1);
      HashNode first = tab[index];
      HashNode e = first;
      while (e != null && (e.hash != hash || !key.equals(e.key)))
        e = e.next;

      Object oldValue;
      if (e != null) {
        oldValue = e.value;
        // For an existing key with onlyIfAbsent set, the old value is kept and returned.
        if (!onlyIfAbsent)
          e.value = value;
      } else {
        oldValue = null;
        ++modCount;
        // The new node goes at the head of the bin and existing nodes are untouched, so readers
        // walking the old chain stay consistent.
        tab[index] = new HashNode(key, hash, first, value);
        count = c; // write-volatile
      }
      return oldValue;
    } finally {
      unlock();
    }
  }

  /**
   * Runs only under the lock, from putEntry. At capacity 2^30 the table stops growing and chains
   * get longer.
   */
  void rehash() {
    HashNode[] oldTable = table;
    int oldCapacity = oldTable.length;
    if (oldCapacity >= 1073741824)
      return;

    // Create a new table of twice the size; nodes at the tail of each bin that
    // land in the same new slot are reused, the ones before them are cloned.
    HashNode[] newTable = HashNode.newArray(oldCapacity << 1);
    threshold = (int) (newTable.length * loadFactor);
    int sizeMask = newTable.length - 1;
    for (int i = 0; i < oldCapacity ; i++) {
      HashNode e = oldTable[i];

      if (e != null) {
        HashNode next = e.next;
        int idx = e.hash & sizeMask;

        // Single node on list
        if (next == null)
          newTable[idx] = e;

        else {
          // Reuse trailing consecutive sequence at same slot
          HashNode lastRun = e;
          int lastIdx = idx;
          // After doubling, a node stays at slot i or moves to i + oldCapacity. With old capacity
          // 16, hash 53 moves from slot 5 to slot 21. lastRun marks the tail whose nodes all share
          // one new slot.
          for (HashNode last = next; last != null; last = last.next) {
            int k = last.hash & sizeMask;
            if (k != lastIdx) {
              lastIdx = k;
              lastRun = last;
            }
          }
          newTable[lastIdx] = lastRun;
          // Clone all remaining nodes
          for (HashNode p = e; p != lastRun; p = p.next) {
            int k = p.hash & sizeMask;
            HashNode n = newTable[k];
            newTable[k] = new HashNode(p.key, p.hash, n, p.value);
          }
        }
      }
    }

    // The volatile write publishes the fully built table.
    table = newTable;
  }

  /**
   * Remove; match on key only if value null, else match both.
   */
  Object removeIfEqual(Object key, int hash, Object value) {
    lock();
    try {
      int c = count - 1;
      HashNode[] tab = table;
      int index = hash & (tab.length - 1);
      HashNode first = tab[index];
      HashNode e = first;
      while (e != null && (e.hash != hash || !key.equals(e.key)))
        e = e.next;

      Object oldValue = null;
      if (e != null) {
        Object v = e.value;
        if (value == null || value.equals(v)) {
          oldValue = v;

          ++modCount;
          // All entries following removed node can stay
          // in list, but all preceeding ones need to be
          // cloned.
          HashNode newFirst = e.next;
          // Cloned nodes are prepended, which reverses their order. Removing E from A,B,E,C gives
          // B',A',C.
          for (HashNode p = first; p != e; p = p.next)
            newFirst = new HashNode(p.key, p.hash, newFirst, p.value);
          tab[index] = newFirst;
          count = c; // write-volatile
        }
      }
      return oldValue;
    } finally {
      unlock();
    }
  }

  /**
   * Only the slots are nulled, so readers already inside a chain finish on the old nodes.
   */
  void clear() {
    if (count != 0) {
      lock();
      try {
        HashNode[] tab = table;
        for (int i = 0; i < tab.length ; i++)
          tab[i] = null;
        ++modCount;
        count = 0; // write-volatile
      } finally {
        unlock();
      }
    }
  }
}
