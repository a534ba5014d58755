package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * Set backed by an OrderedHashMap, so iteration follows insertion order.
 */
public class OrderedHashSet<E> extends HashSetBase<E> implements Serializable, Cloneable, Set<E> {
  private static final long serialVersionUID = -2851667679971038690L;

  public OrderedHashSet() {
    super(new OrderedHashMap());
  }

  public OrderedHashSet(int i) {
    super(new OrderedHashMap(i));
  }

  public OrderedHashSet(int i, float v) {
    super(new OrderedHashMap(i, v));
  }

  public OrderedHashSet(Collection<? extends E> collection) {
    // Starts at capacity 11 for fewer than 6 elements, otherwise at twice the size. For example,
    // 10 elements give a capacity of 20.
    super(new OrderedHashMap(collection.size() < 6 ? 11 : collection.size() * 2));
    for (E value : collection) {
      add(value);
    }
  }

  @Override
  DefaultHashMap<E, HashSetBase<E>> newMap(int i, float v) {
    return new OrderedHashMap(i, v);
  }
}
