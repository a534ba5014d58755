/*
 * Orders keys by name, then type, and ignores index. Comparing with a non-SortKey throws
 * ClassCastException.
 */
package com.talnolio.javarebel;

class SortKey implements Comparable {

  String name;
  int index;
  String type;

  SortKey(String name, int index, String type) {
    this.name = name;
    this.index = index;
    this.type = type;
  }

  public int compareTo(Object o) {
    SortKey sk = (SortKey) o;
    int result = name.compareTo(sk.name);
    if (result == 0) {
      result = type.compareTo(sk.type);
    }
    return result;
  }
}
