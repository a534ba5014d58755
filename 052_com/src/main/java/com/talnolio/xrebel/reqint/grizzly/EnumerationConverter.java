package com.talnolio.xrebel.reqint.grizzly;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An iterator seen as the Enumeration that servlet-style header methods hand out.
 */
public class EnumerationConverter implements Enumeration {

  private final Iterator iterator;

  public EnumerationConverter(Iterator iterator) {
    this.iterator = iterator;
  }

  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  public Object nextElement() {
    return iterator.next();
  }
}
