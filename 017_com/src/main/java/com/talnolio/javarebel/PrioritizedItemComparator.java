package com.talnolio.javarebel;

import java.util.Comparator;

/**
 * Orders the items of a ClassEventRegistry: higher priority first, then by ascending order value.
 */
class PrioritizedItemComparator implements Comparator {

  final ClassEventRegistry owner;

  PrioritizedItemComparator(ClassEventRegistry owner) {
    this.owner = owner;
  }

  public int compareItems(PrioritizedItem i1, PrioritizedItem i2) {
    int a = i1.getPriority();
    int b = i2.getPriority();
    int cmp = a < b ? 1 : a == b ? 0 : -1;
    if (cmp != 0) {
      return cmp;
    }
    return i1.getOrder() - i2.getOrder();
  }

  public int compare(Object o1, Object o2) {
    return compareItems((PrioritizedItem) o1, (PrioritizedItem) o2);
  }
}
