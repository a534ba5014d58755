/*
 * Adds backwards movement, insertion and replacement to BackedIterator over the same list, reusing
 * its cursor, lastReturned and modCount check.
 */
package com.talnolio.javarebel;

import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.NoSuchElementException;

final class BackedListIterator extends BackedIterator implements ListIterator {

    final AbstractReadOnlyList list2;

    BackedListIterator(AbstractReadOnlyList list, int index) {
        super(list);
        list2 = list;

        if (index < 0 || index > list.size())
            throw new IndexOutOfBoundsException();
        // The cursor sits one before the next element; for index 2, nextIndex() is 2 and
        // previous() returns get(1).
        cursor = index - 1;
    }

    public void add(Object o) {
        if (expectedModCount != list2.modCount)
            throw new ConcurrentModificationException();
        try {
            list2.add(cursor + 1, o);
        } catch (IndexOutOfBoundsException ex) {
            throw new NoSuchElementException();
        }

        // The inserted element now lies before the cursor, and clearing lastReturned stops a
        // following remove or set from hitting the wrong index.
        cursor++;
        lastReturned = -1;
        if (list2.modCount != expectedModCount)
            expectedModCount = list2.modCount;
    }

    public boolean hasPrevious() {
        return cursor >= 0;
    }

    public int nextIndex() {
        return cursor + 1;
    }

    public Object previous() {
        if (expectedModCount != list2.modCount)
            throw new ConcurrentModificationException();
        try {
            Object result = list2.get(cursor);
            // lastReturned equals the returned index while cursor moves one lower, so a later
            // remove leaves the cursor unchanged.
            lastReturned = cursor;
            cursor--;
            return result;
        } catch (IndexOutOfBoundsException ex) {
            throw new NoSuchElementException();
        }
    }

    public int previousIndex() {
        return cursor;
    }

    public void set(Object o) {
        if (expectedModCount != list2.modCount)
            throw new ConcurrentModificationException();
        try {
            // When no element has been returned, lastReturned is -1 and the index error becomes
            // IllegalStateException.
            list2.set(lastReturned, o);
        } catch (IndexOutOfBoundsException ex) {
            throw new IllegalStateException();
        }
    }
}
