package com.talnolio.javarebel;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Sorted set of the agent, ordered by the given comparator.
 */
public class NavigableTreeSet<E> extends TreeSet<E> {

  public NavigableTreeSet(Comparator<? super E> comparator) {
    super(comparator);
  }
}
