/*
 * Adapts an Iterator to the Enumeration interface so ReflectionCacheTable can answer elements and
 * keys from its delegate map.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.Iterator;

class IteratorEnumeration<T> implements Enumeration<T> {

  private final Iterator<T> iterator;

  IteratorEnumeration(Iterator<T> e) {
    iterator = e;
  }

  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  public T nextElement() {
    return iterator.next();
  }

}
