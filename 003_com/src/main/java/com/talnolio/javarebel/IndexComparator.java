package com.talnolio.javarebel;

import java.util.Comparator;

class IndexComparator implements Comparator {

  private final SelectorClassAdapter index;

  IndexComparator(SelectorClassAdapter index) {
    this.index = index;
  }

  public int compare(Object o1, Object o2) {
    int index1 = ((MethodEntry) o1).getIndex();
    int index2 = ((MethodEntry) o2).getIndex();
    return index1 < index2 ? -1 : index1 == index2 ? 0 : 1;
  }

}
