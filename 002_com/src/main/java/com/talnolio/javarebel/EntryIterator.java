package com.talnolio.javarebel;

import java.util.Map;

/**
 * Yields the map's live LinkedEntry nodes in list order, not copies of them.
 */
final class EntryIterator extends LinkedHashIterator {
    final OrderedHashMap map2;

    EntryIterator(OrderedHashMap map2) {
        super(map2);
        this.map2 = map2;
    }

    public final Map.Entry nextEntry() {
        return this.nextNode();
    }

    @Override
    public Object next() {
        return this.nextEntry();
    }
}
