/*
 * A forward iterator over an AbstractBaseList that reads elements with get and deletes them with
 * remove(int). It copies the list's modCount when created and checks it again before next and
 * remove. After a successful remove it takes the new modCount, so the iterator's own removals stay
 * allowed.
 */
package com.talnolio.javarebel;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

class BaseIterator implements Iterator {
    final AbstractBaseList list;
    int expectedModCount;
    /**
     * cursor is the index of the last element passed, starting at -1 before the first.
     */
    int cursor;
    /**
     * lastReturned is -1 whenever remove is not allowed: at the start, and after each remove.
     */
    int lastReturned;

    BaseIterator(AbstractBaseList list) {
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
                // A read past the end turns into NoSuchElementException, and cursor moves only
                // after the read succeeds.
                Object next = list.get(cursor + 1);
                lastReturned = ++cursor;
                return next;
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }
        throw new ConcurrentModificationException();
    }

    public void remove() {
        if (lastReturned == -1)
            throw new IllegalStateException();
        if (expectedModCount == list.modCount) {
            try {
                list.remove(lastReturned);
            } catch (IndexOutOfBoundsException e) {
                throw new ConcurrentModificationException();
            }
            expectedModCount = list.modCount;
            // After a removal the later elements shift left, so cursor steps back by one. Example:
            // with cursor 2 removed, cursor becomes 1 and the next call reads the element now at
            // index 2.
            if (cursor == lastReturned)
                cursor--;
            lastReturned = -1;
        } else
            throw new ConcurrentModificationException();
    }
}
