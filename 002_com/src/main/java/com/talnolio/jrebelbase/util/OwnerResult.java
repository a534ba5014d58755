package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.ClassInfo;

/**
 * Empty, with a null owner, means the search ended without an owner; a null result means not found
 * yet.
 */
class OwnerResult {

  private static final OwnerResult EMPTY = new OwnerResult(null);

  private final ClassInfo owner;

  private OwnerResult(ClassInfo classInfo) {
    owner = classInfo;
  }

  static OwnerResult of(ClassInfo classInfo) {
    return new OwnerResult(classInfo);
  }

  static OwnerResult empty() {
    return EMPTY;
  }

  public ClassInfo getOwner() {
    return owner;
  }

  @Override
  public String toString() {
    return "Field owner: " + owner;
  }

}
