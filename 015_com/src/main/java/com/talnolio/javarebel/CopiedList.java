package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Array-backed list; the collection constructor copies the given elements.
 */
public class CopiedList<E> extends ArrayList<E> {

  private static final long serialVersionUID = 1L;

  public CopiedList() {
    super();
  }

  public CopiedList(int initialCapacity) {
    super(initialCapacity);
  }

  public CopiedList(Collection<? extends E> c) {
    super(c);
  }
}
