package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.Map;

/**
 * Hash map that also threads every entry on a circular doubly linked list rooted at header. This
 * gives insertion order, or access order when accessOrder is true.
 */
public class OrderedHashMap<K, V> extends DefaultHashMap<K, V> {
    /**
     * Sentinel node: header.after is the eldest entry and header.before the newest. In an empty
     * map both point back at header.
     */
    transient LinkedEntry<K, V> header;
    private final boolean accessOrder;
    private static final long serialVersionUID = 3801124242820219131L;

    public OrderedHashMap() {
        this.init();
        this.accessOrder = false;
    }

    public OrderedHashMap(int initialCapacity) {
        this(initialCapacity, 0.75F);
    }

    public OrderedHashMap(int initialCapacity, float loadFactor) {
        this(initialCapacity, loadFactor, false);
    }

    public OrderedHashMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor);
        this.init();
        this.accessOrder = accessOrder;
    }

    public OrderedHashMap(Map<? extends K, ? extends V> m) {
        this(capacityFor(m.size()));
        this.putMapEntries(m);
    }

    @Override
    void init() {
        this.header = new LinkedEntry();
    }

    public Map.Entry<K, V> eldest() {
        LinkedEntry<K, V> e = this.header.after;
        // Returns null when only the sentinel is on the list, that is, when the map is empty.
        return e != this.header ? e : null;
    }

    @Override
    void addEntry(K key, V value, int hash, int bucketIndex) {
        LinkedEntry<K, V> eldest = this.header;
        LinkedEntry<K, V> first = eldest.after;
        // The eldest entry is evicted before the new one is linked, so removeEldestEntry never
        // receives the entry being added.
        if (first != eldest && this.removeEldestEntry(first)) {
            this.remove(first.key);
        }

        LinkedEntry<K, V> oldTail = eldest.before;
        // New entries go at the tail of the list, just before header, and at the head of their
        // bucket chain.
        LinkedEntry<K, V> p = new LinkedEntry(key, value, hash, this.table[bucketIndex], eldest, oldTail);
        HashMapNode<K, V>[] tab = this.table;
        eldest.before = p;
        oldTail.after = p;
        tab[bucketIndex] = p;
    }

    @Override
    void addNullKeyEntry(V value) {
        LinkedEntry<K, V> eldest = this.header;
        LinkedEntry<K, V> first = eldest.after;
        if (first != eldest && this.removeEldestEntry(first)) {
            this.remove(first.key);
        }

        LinkedEntry<K, V> oldTail = eldest.before;
        // The null key lives in nullEntry rather than in a bucket, but it is still linked into the
        // order list.
        LinkedEntry<K, V> p = new LinkedEntry((Object) null, value, 0, (HashMapNode) null, eldest, oldTail);
        eldest.before = p;
        oldTail.after = p;
        this.nullEntry = p;
    }

    @Override
    HashMapNode<K, V> newNode(K key, V value, int hash, HashMapNode<K, V> next) {
        LinkedEntry<K, V> eldest = this.header;
        LinkedEntry<K, V> oldTail = eldest.before;
        LinkedEntry<K, V> p = new LinkedEntry(key, value, hash, next, eldest, oldTail);
        eldest.before = p;
        oldTail.after = p;
        return p;
    }

    @Override
    public V get(Object key) {
        if (key == null) {
            HashMapNode p = this.nullEntry;
            if (p == null) {
                return null;
            } else {
                // In access order a get counts as an access and moves the entry to the tail, which
                // also bumps modCount.
                if (this.accessOrder) {
                    this.moveToTail((LinkedEntry) p);
                }

                return (V) p.value;
            }
        } else {
            int hash = hashOf(key);
            HashMapNode<K, V>[] tab = this.table;
            HashMapNode<K, V> first = tab[hash & tab.length - 1];
            HashMapNode p2 = first;

            while (p2 != null) {
                Object k = p2.key;
                // Identity is checked first, then hash, so equals only runs on entries whose
                // hashes match.
                if (k != key && (p2.hash != hash || !key.equals(k))) {
                    p2 = p2.next;
                    continue;
                }

                if (this.accessOrder) {
                    this.moveToTail((LinkedEntry) p2);
                }

                return (V) p2.value;
            }
            return null;
        }
    }

    private void moveToTail(LinkedEntry<K, V> p) {
        p.before.after = p.after;
        p.after.before = p.before;
        LinkedEntry<K, V> eldest = this.header;
        LinkedEntry<K, V> oldTail = eldest.before;
        p.after = eldest;
        p.before = oldTail;
        eldest.before = p;
        oldTail.after = p;
        // Reordering counts as a structural change, so open iterators fail fast even after an
        // access-ordered get.
        ++this.modCount;
    }

    @Override
    void afterNodeAccess(HashMapNode<K, V> e) {
        if (this.accessOrder) {
            this.moveToTail((LinkedEntry) e);
        }
    }

    @Override
    void afterNodeRemoval(HashMapNode<K, V> e) {
        LinkedEntry<K, V> p = (LinkedEntry) e;
        p.before.after = p.after;
        p.after.before = p.before;
        // The removed entry's links are nulled so it holds no references into the list.
        p.before = p.after = null;
    }

    @Override
    public boolean containsValue(Object value) {
        LinkedEntry e;
        if (value == null) {
            e = this.header;

            for (e = e.after; e != this.header; e = e.after) {
                if (e.value == null) {
                    return true;
                }
            }
        } else {
            e = this.header;

            for (e = e.after; e != this.header; e = e.after) {
                if (value.equals(e.value)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void clear() {
        super.clear();
        LinkedEntry<K, V> eldest = this.header;

        LinkedEntry<K, V> next;
        // Each entry is unlinked before header is reset, so detached entries keep no references to
        // each other.
        for (LinkedEntry<K, V> x = eldest.after; x != eldest; x = next) {
            next = x.after;
            x.before = x.after = null;
        }

        eldest.before = eldest.after = eldest;
    }

    @Override
    Iterator<K> newKeyIterator() {
        return new KeyIterator2(this);
    }

    @Override
    Iterator<V> newValueIterator() {
        return new ValueIterator(this);
    }

    @Override
    Iterator<Map.Entry<K, V>> newEntryIterator() {
        return new EntryIterator(this);
    }

    /**
     * Subclasses return true to evict the eldest entry on each insert. The default never evicts.
     */
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return false;
    }
}
