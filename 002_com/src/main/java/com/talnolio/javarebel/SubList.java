/*
 * A view over a range of an AbstractBaseList that adds offset to each index before calling the
 * parent. Each operation first compares its modCount copy with the parent's and throws
 * ConcurrentModificationException on a mismatch. After its own changes to the structure it adjusts
 * length and copies the parent's modCount again. Iteration goes through SubListIterator, which
 * wraps a parent list iterator and reports size changes back through adjustSize.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;

class SubList<E> extends AbstractBaseList<E> {
    private final AbstractBaseList<E> parentList;
    private int offset;
    private int length;

    SubList(AbstractBaseList<E> l, int start, int end) {
        parentList = l;
        modCount = parentList.modCount;
        offset = start;
        // Example: subList(2, 5) gives offset 2 and length 3, so view index 0 is parent index 2.
        length = end - start;
    }

    public void add(int location, E object) {
        if (modCount == parentList.modCount) {
            // location may equal length to append at the end of the view: with offset 2 and length
            // 3, location 3 inserts at parent index 5.
            if (location >= 0 && location <= length) {
                parentList.add(location + offset, object);
                length++;
                modCount = parentList.modCount;
            } else
                throw new IndexOutOfBoundsException();
        } else
            throw new ConcurrentModificationException();
    }

    public boolean addAll(int location, Collection<? extends E> collection) {
        if (modCount == parentList.modCount) {
            if (location >= 0 && location <= length) {
                boolean result = parentList
                        .addAll(location + offset, collection);
                if (result) {
                    // length grows only when the parent reports a change, and then by the
                    // collection's size.
                    length += collection.size();
                    modCount = parentList.modCount;
                }
                return result;
            }
            throw new IndexOutOfBoundsException();
        }
        throw new ConcurrentModificationException();
    }

    public boolean addAll(Collection<? extends E> collection) {
        if (modCount == parentList.modCount) {
            // Appends right after the view's last element, at offset + length, not at the end of
            // the parent.
            boolean result = parentList.addAll(offset + length, collection);
            if (result) {
                length += collection.size();
                modCount = parentList.modCount;
            }
            return result;
        }
        throw new ConcurrentModificationException();
    }

    public E get(int location) {
        if (modCount == parentList.modCount) {
            // Readable indices are 0 to length - 1.
            if (location >= 0 && location < length)
                return parentList.get(location + offset);
            throw new IndexOutOfBoundsException();
        }
        throw new ConcurrentModificationException();
    }

    public Iterator<E> iterator() {
        return listIterator(0);
    }

    public ListIterator<E> listIterator(int location) {
        if (modCount == parentList.modCount) {
            if (location >= 0 && location <= length)
                return new SubListIterator<E>(parentList
                        .listIterator(location + offset), this, offset, length);
            throw new IndexOutOfBoundsException();
        }
        throw new ConcurrentModificationException();
    }

    public E remove(int location) {
        if (modCount == parentList.modCount) {
            if (location >= 0 && location < length) {
                E result = parentList.remove(location + offset);
                length--;
                modCount = parentList.modCount;
                return result;
            }
            throw new IndexOutOfBoundsException();
        }
        throw new ConcurrentModificationException();
    }

    protected void removeRange(int start, int end) {
        // An empty range returns without even checking modCount. Example: with offset 2,
        // removeRange(1, 3) removes parent indices 3 and 4, and length drops by 2.
        if (start != end) {
            if (modCount == parentList.modCount) {
                parentList.removeRange(start + offset, end + offset);
                length -= (end - start);
                modCount = parentList.modCount;
            } else
                throw new ConcurrentModificationException();
        }
    }

    public E set(int location, E object) {
        if (modCount == parentList.modCount) {
            if (location >= 0 && location < length) {
                // set does not change the structure, so modCount is not copied again.
                return parentList.set(location + offset, object);
            }
            throw new IndexOutOfBoundsException();
        }
        throw new ConcurrentModificationException();
    }

    public int size() {
        if (modCount == parentList.modCount) {
            return length;
        }
        throw new ConcurrentModificationException();
    }

    /**
     * SubListIterator calls this after each add or remove through the parent iterator, which keeps
     * length and the modCount copy in step with the parent.
     */
    void adjustSize(boolean increment) {
        if (increment)
            length++;
        else
            length--;
        modCount = parentList.modCount;
    }
}
