package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * Array-backed list of the agent: grows by half when full. Every structural change bumps
 * modCount, so the iterators of AbstractBaseList detect outside changes.
 */
public class ArrayCollection<E> extends AbstractBaseList<E> implements RandomAccess {

    private Object[] elements;
    private int size;

    public ArrayCollection() {
        this(10);
    }

    public ArrayCollection(int capacity) {
        if (capacity < 0)
            throw new IllegalArgumentException("Illegal capacity: " + capacity);
        elements = new Object[capacity];
    }

    public ArrayCollection(Collection<? extends E> collection) {
        elements = collection.toArray();
        if (elements.getClass() != Object[].class)
            elements = Arrays.copyOf(elements, elements.length, Object[].class);
        size = elements.length;
    }

    @SuppressWarnings("unchecked")
    public E get(int index) {
        checkIndex(index, size);
        return (E) elements[index];
    }

    public int size() {
        return size;
    }

    @SuppressWarnings("unchecked")
    public E set(int index, E object) {
        checkIndex(index, size);
        E old = (E) elements[index];
        elements[index] = object;
        return old;
    }

    public void add(int index, E object) {
        checkIndex(index, size + 1);
        if (size == elements.length)
            elements = Arrays.copyOf(elements, size + (size >> 1) + 1);
        System.arraycopy(elements, index, elements, index + 1, size - index);
        elements[index] = object;
        size++;
        modCount++;
    }

    @SuppressWarnings("unchecked")
    public E remove(int index) {
        checkIndex(index, size);
        E old = (E) elements[index];
        System.arraycopy(elements, index + 1, elements, index, size - index - 1);
        elements[--size] = null;
        modCount++;
        return old;
    }

    protected void removeRange(int fromIndex, int toIndex) {
        if (fromIndex < 0 || toIndex > size || fromIndex > toIndex)
            throw new IndexOutOfBoundsException(fromIndex + ".." + toIndex + " of " + size);
        System.arraycopy(elements, toIndex, elements, fromIndex, size - toIndex);
        int newSize = size - (toIndex - fromIndex);
        Arrays.fill(elements, newSize, size, null);
        size = newSize;
        modCount++;
    }

    private static void checkIndex(int index, int limit) {
        if (index < 0 || index >= limit)
            throw new IndexOutOfBoundsException("Index: " + index);
    }
}
