/*
 * Read-only ListIterator over an Object array that starts at a caller-chosen cursor; nextIndex is
 * cursor and previousIndex is cursor - 1, and add, set and remove throw
 * UnsupportedOperationException.
 */
package com.talnolio.javarebel;

import java.util.ListIterator;
import java.util.NoSuchElementException;

class ArrayElementIterator implements ListIterator {

    final Object[] array;

    int cursor;

    ArrayElementIterator(Object[] array, int cursor) {
        this.array = array;
        this.cursor = cursor;
    }

    public boolean hasNext() {
        return cursor < array.length;
    }

    public boolean hasPrevious() {
        return cursor > 0;
    }

    public int nextIndex() {
        return cursor;
    }

    public Object next() {
        try {
            // The post-increment is applied before the read fails, so the catch steps cursor back;
            // with length 2 and cursor 2, index 2 throws, cursor briefly becomes 3 and is restored
            // to 2.
            return array[cursor++];
        } catch (IndexOutOfBoundsException e) {
            cursor--;
            throw new NoSuchElementException();
        }
    }

    public int previousIndex() {
        return cursor - 1;
    }

    public Object previous() {
        try {
            // The decrement runs first, so at cursor 0 the read of index -1 throws and the catch
            // restores cursor to 0.
            return array[--cursor];
        } catch (IndexOutOfBoundsException e) {
            cursor++;
            throw new NoSuchElementException();
        }
    }

    public void add(Object o) {
        throw new UnsupportedOperationException();
    }

    public void set(Object o) {
        throw new UnsupportedOperationException();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
