/*
 * A two-way list iterator that adds previous, set and add to BaseIterator's cursor, where cursor
 * is the index just before the next position. Every read and change first compares the stored
 * modCount with the backing list's. After its own add it takes the backing list's new modCount.
 */
package com.talnolio.javarebel;

import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.NoSuchElementException;

final class BaseListIterator extends BaseIterator implements ListIterator {
    final AbstractBaseList backingList;

    BaseListIterator(AbstractBaseList list, int location) {
        super(list);
        backingList = list;
        // Valid locations run from 0 to size inclusive; cursor = location - 1, so the first next()
        // returns the element at location.
        if (location >= 0 && location <= list.size())
            cursor = location - 1;
        else
            throw new IndexOutOfBoundsException();
    }

    public void add(Object object) {
        if (expectedModCount == backingList.modCount) {
            try {
                // The new element goes in at the position next() would read. Advancing cursor
                // afterwards means next() does not return the new element, and resetting
                // lastReturned stops remove or set right after add.
                backingList.add(cursor + 1, object);
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
            cursor++;
            lastReturned = -1;
            // Takes whatever modCount the backing add left, so this iterator stays usable after
            // its own insertion.
            if (backingList.modCount != expectedModCount)
                expectedModCount = backingList.modCount;
        } else
            throw new ConcurrentModificationException();
    }

    public boolean hasPrevious() {
        return cursor >= 0;
    }

    public int nextIndex() {
        return cursor + 1;
    }

    public Object previous() {
        if (expectedModCount == backingList.modCount) {
            try {
                // previous reads the element at cursor itself and then moves back. Because
                // lastReturned then equals the new cursor + 1, a following remove leaves cursor
                // unchanged, which is right because the removed element lay after it.
                Object prev = backingList.get(cursor);
                lastReturned = cursor;
                cursor--;
                return prev;
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }
        throw new ConcurrentModificationException();
    }

    public int previousIndex() {
        return cursor;
    }

    public void set(Object object) {
        if (expectedModCount == backingList.modCount) {
            try {
                // Writes at lastReturned; an out-of-range index, such as -1, is reported as
                // IllegalStateException.
                backingList.set(lastReturned, object);
            } catch (IndexOutOfBoundsException e) {
                throw new IllegalStateException();
            }
        } else
            throw new ConcurrentModificationException();
    }
}
