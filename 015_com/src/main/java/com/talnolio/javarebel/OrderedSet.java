package com.talnolio.javarebel;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Set that keeps its elements in insertion order.
 */
public class OrderedSet<E> extends LinkedHashSet<E> {

  private static final long serialVersionUID = 1L;

  public OrderedSet() {
    super();
  }

  public OrderedSet(int initialCapacity) {
    super(initialCapacity);
  }

  public OrderedSet(Collection<? extends E> c) {
    super(c);
  }
}
