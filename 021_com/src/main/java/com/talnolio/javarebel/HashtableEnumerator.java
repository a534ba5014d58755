/*
 * Walks the buckets of a SegmentedHashMap from the last index down to zero, following each chain,
 * and serves as both an Enumeration and an Iterator. The bucket array is read once, under the
 * first segment's lock, so a later replacement of table is not seen. Entries with a null value are
 * skipped. hasNext caches the next key and value. next uses that cache or calls hasNext, returns
 * entry(), which subclasses may override, and advances. remove deletes the last returned key
 * through the map.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class HashtableEnumerator implements Enumeration, Iterator {

  private HashEntry[] buckets;
  private int bucketIndex;
  private HashEntry currentEntry;

  private final SegmentedHashMap table;
  protected Object nextKey;
  protected Object nextValue;
  private HashEntry lastReturned;

  protected HashtableEnumerator(SegmentedHashMap table) {
    this.table = table;
    this.currentEntry = null;
    this.lastReturned = null;
    synchronized (table.segments[0]) {
      this.buckets = table.table;
    }
    this.bucketIndex = buckets.length - 1;
  }

  public boolean hasMoreElements() {
    return hasNext();
  }

  public Object nextElement() {
    return next();
  }

  // Figure out next element to return and save ref to it. 

  public boolean hasNext() {
    for (; ; ) {
      if (this.currentEntry != null) {
        Object value = this.currentEntry.value;
        if (value != null) {
          this.nextKey = this.currentEntry.key;
          nextValue = value;
          return true;
        }
        this.currentEntry = this.currentEntry.next;
      }
      while ((this.currentEntry == null) && (this.bucketIndex >= 0)) {
        this.currentEntry = buckets[this.bucketIndex--];
      }
      if (this.currentEntry == null) {
        break;
      }
    }
    nextValue = null;
    nextKey = null;
    return false;
  }

  /**
   * Returns the element to hand out for the current entry.
   */
  protected Object entry() {
    return this.currentEntry;
  }

  public Object next() {
    // nextKey doubles as the flag showing that hasNext has already placed currentEntry on a live
    // entry.
    if (nextKey == null) {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
    }
    Object result = entry();

    lastReturned = currentEntry;

    nextValue = null;
    nextKey = null;
    currentEntry = currentEntry.next;
    return result;
  }

  public void remove() {
    if (lastReturned == null) {
      throw new IllegalStateException();
    } else {
      table.remove(lastReturned.key);
    }
    lastReturned = null;
  }
}
