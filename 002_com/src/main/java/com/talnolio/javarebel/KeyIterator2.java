package com.talnolio.javarebel;

/**
 * Yields keys in list order. A null key appears at the position where its entry was linked.
 */
final class KeyIterator2 extends LinkedHashIterator {
    final OrderedHashMap map3;

    KeyIterator2(OrderedHashMap map3) {
        super(map3);
        this.map3 = map3;
    }

    @Override
    public final Object next() {
        return this.nextNode().key;
    }
}
