/*
 * A view of the range [fromIndex, toIndex) of a backing AbstractReadOnlyList that maps each index
 * by adding offset. Each operation first checks that its modCount matches the backing list's and
 * throws ConcurrentModificationException otherwise. After a change made through the view, it
 * copies the list's modCount again and adjusts size, so a change made to the list by any other
 * path invalidates the view.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;

class SubListView<E> extends AbstractReadOnlyList<E> {
    private final AbstractReadOnlyList<E> list;
    /**
     * Backing index of the view's element 0; for a view of 2 to 5, offset is 2, size is 3 and
     * get(1) reads list.get(3).
     */
    private int offset;
    private int size;

    SubListView(AbstractReadOnlyList<E> list, int fromIndex, int toIndex) {
        this.list = list;
        modCount = this.list.modCount;
        this.offset = fromIndex;
        size = toIndex - fromIndex;
    }

    public void add(int index, E element) {
        if (modCount != list.modCount) {
            throw new ConcurrentModificationException();
        }
        // index may equal size, which inserts right after the view's last element.
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException();
        }
        list.add(index + offset, element);
        size++;
        modCount = list.modCount;
    }

    public boolean addAll(int index, Collection<? extends E> collection) {
        if (modCount != list.modCount) {
            throw new ConcurrentModificationException();
        }
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException();
        }
        boolean result = list.addAll(index + offset, collection);
        // size grows by the collection's size only when the backing list reports a change.
        if (result) {
            size += collection.size();
            modCount = list.modCount;
        }
        return result;
    }

    public boolean addAll(Collection<? extends E> collection) {
        if (modCount != list.modCount) {
            throw new ConcurrentModificationException();
        }
        // Appending to the view inserts at offset + size in the backing list, just after the
        // view's range.
        boolean result = list.addAll(offset + size, collection);
        if (result) {
            size += collection.size();
            modCount = list.modCount;
        }
        return result;
    }

    public E get(int index) {
        if (modCount != list.modCount) {
            throw new ConcurrentModificationException();
        }
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }
        return list.get(index + offset);
    }

    public Iterator<E> iterator() {
        return listIterator(0);
    }

    public ListIterator<E> listIterator(int index) {
        if (modCount != list.modCount) {
            throw new ConcurrentModificationException();
        }
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException();
        }
        return new SubListIterator<E>(list.listIterator(index + offset), this, offset, size);
    }

    public E remove(int index) {
        if (modCount != list.modCount) {
            throw new ConcurrentModificationException();
        }
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }
        E result = list.remove(index + offset);
        size--;
        modCount = list.modCount;
        return result;
    }

    protected void removeRange(int start, int end) {
        // An empty range returns without even the modCount check.
        if (start != end) {
            if (modCount != list.modCount) {
                throw new ConcurrentModificationException();
            }
            list.removeRange(start + offset, end + offset);
            size -= (end - start);
            modCount = list.modCount;
        }
    }

    public E set(int index, E object) {
        if (modCount != list.modCount) {
            throw new ConcurrentModificationException();
        }
        // set accepts only indexes 0 to size - 1.
        if (index >= 0 && index < size) {
            return list.set(index + offset, object);
        }
        throw new IndexOutOfBoundsException();
    }

    public int size() {
        if (modCount != list.modCount) {
            throw new ConcurrentModificationException();
        }
        return size;
    }

    /**
     * Lets a caller that changed the backing list by one element update size and take over the
     * list's new modCount.
     */
    void adjustSize(boolean increment) {
        if (increment) {
            size++;
        } else {
            size--;
        }
        modCount = list.modCount;
    }
}
