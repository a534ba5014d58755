/*
 * Adapts an Iterator to the legacy Enumeration interface, passing every call and exception
 * straight through.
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
