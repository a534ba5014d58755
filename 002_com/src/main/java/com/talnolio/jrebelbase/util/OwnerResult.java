/*
 * Wraps the outcome of a field owner search, which is either a found change record or the single
 * shared empty instance whose owner is null.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.ClassChange;

class OwnerResult {

  private static final OwnerResult EMPTY = new OwnerResult(null);

  private final ClassChange owner;

  private OwnerResult(ClassChange classInfo) {
    owner = classInfo;
  }

  static OwnerResult of(ClassChange classInfo) {
    return new OwnerResult(classInfo);
  }

  static OwnerResult empty() {
    return EMPTY;
  }

  public ClassChange getOwner() {
    return owner;
  }

  @Override
  public String toString() {
    return "Field owner: " + owner;
  }

}
