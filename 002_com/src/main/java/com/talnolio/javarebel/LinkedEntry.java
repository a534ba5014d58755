package com.talnolio.javarebel;

/**
 * Bucket node that also carries before/after links for the map's order list.
 */
class LinkedEntry<K, V> extends HashMapNode<K, V> {
    LinkedEntry<K, V> before;
    LinkedEntry<K, V> after;

    LinkedEntry() {
        super(null, null, 0, null);
        // Builds the sentinel, linked to itself so an empty list needs no null checks.
        this.after = this.before = this;
    }

    LinkedEntry(K key, V value, int hash, HashMapNode<K, V> next, LinkedEntry<K, V> after, LinkedEntry<K, V> before) {
        super(key, value, hash, next);
        this.after = after;
        this.before = before;
    }
}
