/*
 * Walks an AbstractReadOnlyList by index through its size, get and remove. It throws
 * ConcurrentModificationException as soon as the list's modCount differs from the value it
 * recorded.
 */
package com.talnolio.javarebel;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

class BackedIterator implements Iterator {

    final AbstractReadOnlyList list;
    /**
     * Index of the element last passed going forward; it starts at -1, so the next element is
     * cursor + 1.
     */
    int cursor;
    int lastReturned;
    int expectedModCount;

    BackedIterator(AbstractReadOnlyList list) {
        this.list = list;
        cursor = -1;
        lastReturned = -1;
        expectedModCount = list.modCount;
    }

    public boolean hasNext() {
        return cursor + 1 < list.size();
    }

    public Object next() {
        if (expectedModCount == list.modCount) {
            try {
                Object next = list.get(cursor + 1);
                lastReturned = ++cursor;
                return next;
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        } else throw new ConcurrentModificationException();
    }

    public void remove() {
        if (lastReturned == -1) throw new IllegalStateException();
        if (expectedModCount != list.modCount)
            throw new ConcurrentModificationException();
        try {
            list.remove(lastReturned);
        } catch (IndexOutOfBoundsException ex) {
            throw new ConcurrentModificationException();
        }
        expectedModCount = list.modCount;
        // Removing the element just passed shifts the rest left, so the cursor steps back to keep
        // the next index right; after previous() the two differ and the cursor stays.
        if (cursor == lastReturned)
            cursor--;
        lastReturned = -1;
    }
}
