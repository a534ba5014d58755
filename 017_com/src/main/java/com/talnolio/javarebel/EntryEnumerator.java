/*
 * Adapts EntryCursor over a BackingMap to both Enumeration and Iterator. Both next and nextElement
 * return the value of the node that the inherited currentNode yields.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.Iterator;

final class EntryEnumerator
  extends EntryCursor
  implements Enumeration, Iterator {

  private final BackingMap nodes;

  EntryEnumerator(BackingMap nodes) {
    super(nodes);
    this.nodes = nodes;
  }

  public Object next() {
    return super.currentNode().value;
  }

  public Object nextElement() {
    return super.currentNode().value;
  }

}
