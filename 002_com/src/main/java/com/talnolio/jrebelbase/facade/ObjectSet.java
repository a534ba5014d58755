package com.talnolio.jrebelbase.facade;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * The set of all objects: contains answers true for anything. ReloadReflection.getFullSet hands it
 * to companion constructors as their visited set, so a newly created object runs the constructor
 * body of every class in its hierarchy. It cannot be listed or changed.
 */
class ObjectSet extends AbstractSet<Object> {

  @Override
  public boolean contains(Object o) {
    return true;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public int size() {
    return Integer.MAX_VALUE;
  }

  @Override
  public Iterator<Object> iterator() {
    throw new UnsupportedOperationException("the set of all objects cannot be listed");
  }
}
