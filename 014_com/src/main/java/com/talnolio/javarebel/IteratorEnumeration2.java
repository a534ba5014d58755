/*
 * Adapts an Iterator to the Enumeration interface, forwarding each call directly, for
 * SynchronizedHashtable's keys and elements.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.Iterator;

class IteratorEnumeration2<T> implements Enumeration<T> {

  private final Iterator<T> iterator;

  IteratorEnumeration2(Iterator<T> iterator) {
    this.iterator = iterator;
  }

  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  public T nextElement() {
    return iterator.next();
  }
}
