package com.talnolio.javarebel;

import java.util.Collection;
import java.util.HashSet;

/**
 * Hash set of the agent (see ClassSetHolder.HASH_SET_BASE_NAME).
 */
public class HashSetBase<E> extends HashSet<E> {

  public HashSetBase() {
    super();
  }

  public HashSetBase(int capacity) {
    super(capacity);
  }

  public HashSetBase(Collection<? extends E> collection) {
    super(collection);
  }
}
