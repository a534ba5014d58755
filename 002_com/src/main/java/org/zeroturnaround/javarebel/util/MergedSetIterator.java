/*
 * Yields the distinct elements of the first iterator and then those of the second, keeping one
 * element buffered ahead in next.
 */
package org.zeroturnaround.javarebel.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Merges two Iterators into one and on iteration skips the duplicates.
 */
public class MergedSetIterator<E> implements Iterator<E> {

  /**
   * A TreeSet ordered by the given comparator, so duplicates are elements the comparator ranks as
   * equal, not equals(); it keeps every element returned.
   */
  private final Set<E> seen;
  private E next = null;
  private Iterator<? extends E> first;
  private Iterator<? extends E> second;

  public MergedSetIterator(Iterator<? extends E> first, Iterator<? extends E> second, Comparator<? super E> c) {
    if (first == null || second == null || c == null)
      throw new IllegalArgumentException("Arguments cannot contain null values");
    seen = new TreeSet<E>(c);
    this.first = first;
    this.second = second;
  }

  public boolean hasNext() {
    if (next != null)
      return true;

    // Drains first before touching second; a found element is buffered, so repeated hasNext calls
    // do not advance either iterator.
    return fetchIter(first) || fetchIter(second);
  }

  public E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }

    final E elem = next;
    next = null;
    return elem;
  }

  private boolean fetchIter(Iterator<? extends E> iter) {
    while(iter.hasNext()) {
      final E elem = iter.next();
      if(!seen.contains(elem)) {
        next = elem;
        seen.add(next);
        return true;
      }
    }
    return false;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
