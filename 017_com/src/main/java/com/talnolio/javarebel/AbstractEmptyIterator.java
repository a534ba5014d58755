package com.talnolio.javarebel;

import java.util.NoSuchElementException;

/**
 * Base of the empty iterators: there is never a next element and nothing to remove.
 */
abstract class AbstractEmptyIterator {

    protected AbstractEmptyIterator() {
    }

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException("Iterator contains no elements");
    }

    public void remove() {
        throw new IllegalStateException("Iterator contains no elements");
    }
}
