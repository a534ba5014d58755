/*
 * A SubList that only adds the RandomAccess marker; subList picks it when the parent list
 * implements RandomAccess.
 */
package com.talnolio.javarebel;

import java.util.RandomAccess;

final class RandomAccessSubList<E> extends SubList<E> implements
        RandomAccess {
    RandomAccessSubList(AbstractBaseList<E> receiver, int start, int end) {
        super(receiver, start, end);
    }
}
