/*
 * Wraps a parent list iterator and keeps it to parent indices from offset up to limit, exclusive,
 * reporting nextIndex and previousIndex relative to the view. add and remove go to the parent
 * iterator and then change both the owning SubList's length and this limit by one.
 */
package com.talnolio.javarebel;

import java.util.ListIterator;
import java.util.NoSuchElementException;

final class SubListIterator<E> implements ListIterator<E> {
    private final SubList<E> parent;
    private final ListIterator<E> delegate;
    private int offset;
    private int limit;

    SubListIterator(ListIterator<E> iterator, SubList<E> list, int start,
            int size) {
        delegate = iterator;
        parent = list;
        offset = start;
        // Example: start 2 and size 3 give limit 5, so only parent indices 2, 3 and 4 can be
        // reached.
        limit = offset + size;
    }

    public void add(E object) {
        delegate.add(object);
        parent.adjustSize(true);
        limit++;
    }

    public boolean hasNext() {
        // The parent iterator reports absolute parent indices, so they are compared with limit and
        // offset directly.
        return delegate.nextIndex() < limit;
    }

    public boolean hasPrevious() {
        return delegate.previousIndex() >= offset;
    }

    public E next() {
        if (delegate.nextIndex() < limit) {
            return delegate.next();
        }
        throw new NoSuchElementException();
    }

    public int nextIndex() {
        return delegate.nextIndex() - offset;
    }

    public E previous() {
        if (delegate.previousIndex() >= offset) {
            return delegate.previous();
        }
        throw new NoSuchElementException();
    }

    public int previousIndex() {
        // Positions before the view map to -1: with offset 2, a parent previousIndex of 1 returns
        // -1.
        int result = delegate.previousIndex();
        if (result >= offset)
            return result - offset;
        return -1;
    }

    public void remove() {
        delegate.remove();
        parent.adjustSize(false);
        limit--;
    }

    public void set(E object) {
        // Replacing an element leaves the size unchanged, so neither the parent's length nor limit
        // is adjusted.
        delegate.set(object);
    }
}
