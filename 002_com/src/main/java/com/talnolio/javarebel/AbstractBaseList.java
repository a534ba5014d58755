/*
 * A List base class whose only abstract method here is get(int). add(int, E), set and remove(int)
 * throw UnsupportedOperationException until a subclass overrides them, and the other mutators are
 * built on those three. Iteration, searching, equality and hashing use get through BaseIterator
 * and BaseListIterator. Those iterators copy this list's modCount when created and compare it
 * again on each access. subList returns a SubList view that adds an offset to each index before
 * calling this list, or RandomAccessSubList when this list implements RandomAccess.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class AbstractBaseList<E> extends AbstractBaseCollection<E>
        implements List<E> {
    /**
     * Iterators and sublists compare their own copy with this counter and throw
     * ConcurrentModificationException when the two differ; it is transient, so it is left out of
     * serialization.
     */
    protected transient int modCount;

    protected AbstractBaseList() {}

    public void add(int index, E object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Appends by calling add(int, E) at size(), so it throws UnsupportedOperationException unless
     * that method is overridden.
     */
    public boolean add(E object) {
        add(size(), object);
        return true;
    }

    /**
     * Each element goes in at the next index, which keeps the collection's iteration order: index
     * 2 with [a, b] puts a at 2 and b at 3. The result is true whenever the collection is
     * non-empty.
     */
    public boolean addAll(int index, Collection<? extends E> collection) {
        Iterator<? extends E> it = collection.iterator();
        while (it.hasNext())
            add(index++, (E) it.next());
        return !collection.isEmpty();
    }

    public void clear() {
        // Empties the list through removeRange, which removes each element with the list iterator
        // and therefore depends on remove(int).
        removeRange(0, size());
    }

    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object instanceof List) {
            List<?> l = (List<?>) object;
            if (l.size() != size())
                return false;
            Iterator<?> it1 = iterator();
            Iterator<?> it2 = l.iterator();
            while (it1.hasNext()) {
                Object e1 = it1.next();
                Object e2 = it2.next();
                // Compares elements and treats two nulls as equal; the sizes were checked first,
                // so it2 cannot run out before it1.
                if (!(e1 == null ? e2 == null : e1.equals(e2)))
                    return false;
            }
            return true;
        }
        return false;
    }

    public abstract E get(int index);

    public int hashCode() {
        int result = 1;
        // Example: [a] hashes to 31 * 1 + a.hashCode(), and a null element adds 0.
        for (Object e : this)
            result = (31 * result) + (e == null ? 0 : e.hashCode());
        return result;
    }

    public int indexOf(Object object) {
        // After next(), previousIndex() is the index of the element just returned, which is the
        // match.
        ListIterator<?> it = listIterator();
        if (object != null) {
            while (it.hasNext())
                if (object.equals(it.next()))
                    return it.previousIndex();
        } else
            while (it.hasNext())
                if (it.next() == null)
                    return it.previousIndex();
        return -1;
    }

    public Iterator<E> iterator() {
        return new BaseIterator(this);
    }

    public int lastIndexOf(Object object) {
        // Starts after the last element and walks backwards; after previous(), nextIndex() is the
        // index of the element just returned.
        ListIterator<?> it = listIterator(size());
        if (object != null) {
            while (it.hasPrevious())
                if (object.equals(it.previous()))
                    return it.nextIndex();
        } else
            while (it.hasPrevious())
                if (it.previous() == null)
                    return it.nextIndex();
        return -1;
    }

    public ListIterator<E> listIterator() {
        return listIterator(0);
    }

    public ListIterator<E> listIterator(int location) {
        return new BaseListIterator(this, location);
    }

    public E remove(int index) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each removal shifts the later elements left, so taking next and removing it toIndex -
     * fromIndex times deletes the half-open range [fromIndex, toIndex).
     */
    protected void removeRange(int fromIndex, int toIndex) {
        ListIterator<E> it = listIterator(fromIndex);
        for (int i = fromIndex; i < toIndex; i++) {
            it.next();
            it.remove();
        }
    }

    public E set(int index, E object) {
        throw new UnsupportedOperationException();
    }

    public List<E> subList(int start, int end) {
        // A start below zero or an end past size gives IndexOutOfBoundsException; valid bounds
        // with start greater than end give IllegalArgumentException; start equal to end gives an
        // empty view.
        if (start >= 0 && end <= size()) {
            if (start <= end) {
                if (this instanceof RandomAccess)
                    return new RandomAccessSubList<E>(this, start, end);
                return new SubList<E>(this, start, end);
            }
            throw new IllegalArgumentException();
        }
        throw new IndexOutOfBoundsException();
    }
}
