/*
 * Compares Class objects by getName() lexicographically; compare casts raw arguments, so a
 * non-Class argument throws ClassCastException.
 */
package com.talnolio.reload;

import java.util.Comparator;

/**
 * Orders classes by their names.
 */
class ClassNameComparator implements Comparator {

  public int compareByName(Class<?> aClass, Class<?> bClass) {
    return aClass.getName().compareTo(bClass.getName());
  }

  public int compare(Object aObject, Object bObject) {
    return compareByName((Class<?>) aObject, (Class<?>) bObject);
  }

}
