/*
 * Supplies an Enumeration that never has elements: hasMoreElements always returns false and
 * nextElement always throws NoSuchElementException.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class EmptyEnumeration
  implements Enumeration {

  private EmptyEnumeration() {
  }

  public boolean hasMoreElements() {
    return false;
  }

  public Object nextElement() {
    throw new NoSuchElementException();
  }

  EmptyEnumeration(AccessMarker x0) {
    this();
  }
}
