package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.Iterator;

/***
 * to be used as both Enumeration and Iterator
 */
final class NodeIterator extends EntryCursor implements Enumeration, Iterator {

  NodeIterator(BackingMap map) {
    super(map);
    this.map = map;
  }


  /**
   * Both accessors return the key of the current entry, not the value.
   */
  public Object next() {
    return super.currentEntry().key;
  }

  // Enumeration only
  public Object nextElement() {
    return super.currentEntry().key;
  }


  private final BackingMap map;
}
