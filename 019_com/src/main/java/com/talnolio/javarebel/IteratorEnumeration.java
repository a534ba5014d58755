/*
 * Presents an Iterator as an Enumeration by forwarding hasMoreElements to hasNext and nextElement
 * to next, so exhaustion surfaces as whatever the iterator throws.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.Iterator;

class IteratorEnumeration<T> implements Enumeration<T> {

  private final Iterator<T> iterator;

  IteratorEnumeration(Iterator<T> iterator) {
    this.iterator = iterator;
  }

  @Override
  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  @Override
  public T nextElement() {
    return iterator.next();
  }
}
