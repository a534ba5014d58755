package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Hash map whose writers lock one of 32 segments chosen by the key's hash.
 * Reads go without a lock first. Null values are not allowed.
 */
public final class SegmentedHashMap extends AbstractMap implements Serializable, Cloneable, Map {
  /* ---------------- Constants -------------- */

  /**
   * The default initial number of table slots for this table.
   * Also the smallest table size.
   */
  private static int DEFAULT_INITIAL_CAPACITY = 1 << 5;

  /**
   * The maximum capacity, a power of two. The table does not grow past it.
   */
  private static final int MAXIMUM_CAPACITY = 1 << 30;

  /**
   * Table lengths are powers of two and never below 32, so segment i owns exactly buckets i, i+32,
   * i+64, ...; containsValue and clear step through buckets with that stride.
   */
  private static final int NCBITS = 5;
  private static final int NCSEGS = 1<<NCBITS;
  private static final int NCMASK = NCSEGS - 1;

  /**
   * The default load factor.
   */
  private static final float DEFAULT_LOAD_FACTOR = 0.75f;

  protected final Segment[] segments;

  /**
   * Number of entries in one segment at which a resize is considered.
   * Integer.MAX_VALUE once the table has reached MAXIMUM_CAPACITY.
   */
  private int sizeCtl;

  /**
   * Spreads a key's hash code: (h << 7) - h + (h >>> 9) + (h >>> 17).
   */
  private final static int spread(int h) {
    // (h << 7) - h is 127 * h; the shifted terms fold high bits into the low bits that pick the
    // segment and the bucket.
    return ((h << 7) - h) + (h >>> 9) + (h >>> 17);
  }

  /**
   * Compares keys by identity first, then by equals.
   */
  private final static boolean equals(Object key, Object k) {
    return (key == k || key.equals(k));
  }

  /**
   * Returns a power of two table size for the given desired capacity.
   */
  private static final int tableSizeFor(int c) {
    // Starting at 32 keeps every table at least as long as the segment count. 10 gives 32, 100
    // gives 128, and a negative or oversized request gives MAXIMUM_CAPACITY.
    int n = DEFAULT_INITIAL_CAPACITY;
    if (c > MAXIMUM_CAPACITY || c < 0) return MAXIMUM_CAPACITY;

    while (n < c)
      n <<= 1;
    return n;
  }

  protected transient HashEntry[] table;

  private transient Set cachedKeySet = null;
  private transient Set cachedEntrySet = null;
  private transient Collection cachedValues = null;

  /**
   * Returns a new table of the given size and updates the resize threshold for it.
   */
  private HashEntry[] newTable(int n) {
    // Per-segment threshold: n = 32 gives 32 * 0.75 / 32 = 0.75, truncated to 0, plus 1 = 1; n =
    // 128 gives 3 + 1 = 4.
    sizeCtl = (int)(n * loadFactor / NCSEGS) + 1;
    return new HashEntry[n];
  }

  private float loadFactor;

  private SegmentedHashMap(int initialCapacity, float loadFactor) {
    this.loadFactor = loadFactor;
    this.segments = new Segment[NCSEGS];
    for (int i = 0; i < segments.length; i++) {
      segments[i] = new Segment();
    }
    table = newTable(tableSizeFor(initialCapacity));
  }

  public SegmentedHashMap() {
    this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
  }

  private SegmentedHashMap(Map m) {
    // Sized so m fits without growing: 30 entries ask for 41, rounded up to 64.
    this(Math.max((int) (m.size() / DEFAULT_LOAD_FACTOR) + 1,
                  DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);
    putAll(m);
  }

  public final int size() {
    int s = 0;
    for (int i = 0; i < segments.length; i++)
      s += segments[i].getCount();
    return s;
  }

  public final boolean isEmpty() {
    for (int i = 0; i < segments.length; i++)
      if (segments[i].getCount() != 0) return false;
    return true;
  }

  public final Object get(Object key) {
    // A null key throws NullPointerException here.
    int h = spread(key.hashCode());

    HashEntry[] tab = table;
    HashEntry first, e;
    for (e = first = tab[h & (tab.length - 1)];  e != null; e = e.next) {
      if (e.hash == h && equals(key, e.key)) {
        Object v;
        if ((v = e.value) != null) {
          return v;
        }
        break;
      }
    }

    // entry found with a null value, or the bucket changed: look again under the lock
    synchronized (segments[h & NCMASK]) {
      tab = table;
      // A miss whose bucket head is unchanged is reported absent without a second search. A found
      // entry with a null value is being removed or cleared.
      if (e != null || first != tab[h & (tab.length - 1)]) {
        for (e = tab[h & (tab.length - 1)]; e != null; e = e.next)
          if (e.hash == h && equals(key, e.key)) return e.value;
      }
    }
    return null;
  }

  public final boolean containsKey(Object key) {
    // Relies on null values never being stored.
    return get(key) != null;
  }

  public final Object put(Object key, Object value) {
    if (value == null) throw new NullPointerException();
    int hash = spread(key.hashCode());

    Segment seg = segments[hash & NCMASK];
    int s;
    int nz;
    HashEntry[] tab;
    synchronized (seg) {
      tab = table;
      int i = hash & (tab.length - 1);

      HashEntry first = tab[i];

      // An existing key has its value replaced in place; the count and the resize check are
      // skipped.
      for (HashEntry e = first; e != null; e = e.next) {
        if (e.hash == hash && equals(key, e.key)) {
          Object y = e.value;
          e.value = value;
          return y;
        }
      }

      // New entries go at the head, so existing chain nodes are never written.
      tab[i] = new HashEntry(hash, key, value, first);
      s = ++seg.count;

      if (s < sizeCtl) return null; // not full enough
      // hash & 0x1f equals the segment index, so this bit marks this segment as having reached
      // sizeCtl.
      int sh = 1 << (hash & 0x1f);
      if (((nz = nonEmptySegments) & sh) == 0) {
        nz = nonEmptySegments |= sh;
      }
    }
    // count the number of non-empty segments
    nz = nz - ((nz >>> 1) & 0x55555555);
    nz = (nz & 0x33333333) + ((nz >>> 2) & 0x33333333);
    nz = (nz + (nz >>> 4)) & 0x0f0f0f0f;
    nz += (nz >>> 8);
    nz = (nz + (nz >>> 16)) & 0x000000ff;

    // Grow once 8 of the 32 segments have reached the threshold, or when this segment alone holds
    // more than sizeCtl * 32 entries.
    if (nz < 8 && s <= sizeCtl * NCSEGS)
      return null;

    // Runs after the segment lock is released; resizeSegment drops the request if tab is no longer
    // the current table.
    resizeSegment(0, tab);

    return null;
  }

  /**
   * Locks the segments one after another, then doubles the table,
   * unless it was already replaced.
   */
  private void resizeSegment(int start, HashEntry[] tab) {
    // Locks are always taken in order 0 to 31, one recursion level per segment, so two resizing
    // threads cannot lock in opposite orders. Doubling runs only with all 32 held.
    Segment seg = segments[start];
    synchronized (seg) {
      if (tab == table) {
        int sh;
        if ((sh = start + 1) < segments.length) {
          resizeSegment(sh, tab);
          return;
        }

        nonEmptySegments = 0;

        HashEntry[] oldTable = table;
        int oldLength = table.length;
        if (oldLength >= MAXIMUM_CAPACITY) {
          // sizeCtl = Integer.MAX_VALUE makes put return before any later resize check.
          sizeCtl = Integer.MAX_VALUE;
          return;
        }
        int newLength = oldLength << 1;
        HashEntry[] nextTable = newTable(newLength);
        int sizeMask = newLength - 1;

        for (int j = 0; j < oldLength; ++j) {
          HashEntry first = oldTable[j];
          if (first != null) {
            // Doubling adds one hash bit: going from 32 to 64 slots, an entry in bucket j lands in
            // j or j + 32.
            int e = first.hash & sizeMask;
            HashEntry next = first.next;
            if (next == null) {
              nextTable[e] = first;
            } else {
              // reuse the tail run that lands in one bucket, copy the rest
              HashEntry lastRun = first;
              int lastIdx = e;
              for (HashEntry c = next; c != null; c = c.next) {
                int h = c.hash & sizeMask;
                if (h != lastIdx) {
                  lastIdx = h;
                  lastRun = c;
                }
              }
              nextTable[lastIdx] = lastRun;

              // Entries before lastRun are copied, not relinked, so chains in the old table stay
              // intact for readers in get that hold no lock.
              for (HashEntry p = first; p != lastRun; p = p.next) {
                int t = p.hash & sizeMask;
                nextTable[t] = new HashEntry(p.hash, p.key, p.value, nextTable[t]);
              }
            }
          }
        }

        // Published only after every bucket has been filled.
        table = nextTable;
      }
    }
  }

  public final Object remove(Object key) {
    return removeEntry(key, null);
  }

  /**
   * A null value removes whatever is mapped; otherwise only a matching value is removed.
   */
  protected final Object removeEntry(Object key, Object value) {
    int h = spread(key.hashCode());
    Segment seg = segments[h & NCMASK];
    synchronized (seg) {
      HashEntry[] tab = table;
      int c = h & (tab.length - 1);

      HashEntry first = tab[c];
      HashEntry e = first;
      while (e != null) {
        if (e.hash == h && equals(key, e.key)) {
          Object v = e.value;
          if (value == null || value.equals(v)) {
            // Nulling the value sends an unlocked get that still reaches this node to the locked
            // path.
            e.value = null;
            HashEntry afterRemoved = e.next;
            // Nodes before e are copied, in reverse order, onto e.next; the old chain is not
            // modified.
            while (first != e) {
              afterRemoved = new HashEntry(first.hash, first.key, first.value, afterRemoved);
              first = first.next;
            }
            tab[c] = afterRemoved;
            seg.count--;
            return v;
          } else
            return null;
        }
        e = e.next;
      }
      return null;
    }
  }

  public final boolean containsValue(Object value) {
    if (value == null) throw new NullPointerException();

    for (int i = 0; i < segments.length; i++) {
      Segment seg = segments[i];
      HashEntry[] tab;
      synchronized (seg) {
        // Only the table reference is read under the lock; the bucket scan runs without it.
        tab = table;
      }

      for (int j = i; j < tab.length; j += segments.length) {
        for (HashEntry e = tab[j]; e != null; e = e.next) {
          if (value.equals(e.value)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public final void putAll(Map m) {
    int size = m.size();
    if (size == 0)
      return;

    while (true) {
      HashEntry[] tab;
      int limit;
      synchronized (segments[0]) {
        tab = table;
        // Grows up front until m.size() is below the whole-table threshold. For 100 entries on a
        // 32-slot table, 64 slots give a limit of 64, then 128 slots give 128.
        limit = sizeCtl * NCSEGS;
      }

      if (size < limit) break;

      resizeSegment(0, tab);
    }

    Iterator i = m.entrySet().iterator();
    while (i.hasNext()) {
      Entry entry = (Entry)i.next();
      put(entry.getKey(), entry.getValue());
    }
  }

  public final void clear() {
    for (int i = 0; i < segments.length; i++) {
      Segment seg = segments[i];
      synchronized (seg) {
        HashEntry[] tab = table;
        for (int j = i; j < tab.length; j += segments.length) {
          HashEntry e = tab[j];
          while (e != null) {
            // Values are nulled before the bucket is cut, so an unlocked get reaching these nodes
            // retries under the lock.
            e.value = null;
            e = e.next;
          }
          tab[j] = null;
          seg.count = 0;
        }
      }
    }
  }

  public final Object clone() {
    // The copy is sized from this map's current size and filled through putAll.
    return new SegmentedHashMap(this);
  }

  public final Set keySet() {
    Set ks = cachedKeySet;
    if (ks != null) return ks;

    // The view is built once and reused.
    return (cachedKeySet = new KeySet(this));
  }

  public final Collection values() {
    Collection vs = cachedValues;
    if (vs != null) return vs;

    return (cachedValues = new SegmentedValuesView(this));
  }

  public final Set entrySet() {
    Set es = cachedEntrySet;
    if (es != null) return es;

    return (cachedEntrySet = new EntrySetView(this));
  }

  /** Bit mask of the segments that have reached the resize threshold. */
  private transient volatile int nonEmptySegments;
}
