package com.talnolio.javarebel;

/**
 * Yields values in list order, including null values.
 */
final class ValueIterator extends LinkedHashIterator {
    final OrderedHashMap map4;

    ValueIterator(OrderedHashMap map4) {
        super(map4);
        this.map4 = map4;
    }

    @Override
    public final Object next() {
        return this.nextNode().value;
    }
}
