package org.zeroturnaround.javarebel.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Adapts an Iterator to the older Enumeration interface (archive entry listings of the GlassFish
 * integration).
 */
public class IteratorEnumeration<T> implements Enumeration<T> {

  private final Iterator<T> iterator;

  public IteratorEnumeration(Iterator<T> iterator) {
    this.iterator = iterator;
  }

  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  public T nextElement() {
    return iterator.next();
  }
}
