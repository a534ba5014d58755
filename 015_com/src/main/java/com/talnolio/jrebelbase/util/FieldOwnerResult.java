/*
 * Wraps the owner that FieldOwnerResolver finds. empty returns one shared instance whose owner is
 * null, so a null from getOwner means the search stopped without finding an owner.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.ClassInfo;

class FieldOwnerResult {

  private static final FieldOwnerResult EMPTY = new FieldOwnerResult(null);

  private final ClassInfo owner;

  private FieldOwnerResult(ClassInfo owner) {
    this.owner = owner;
  }


  static FieldOwnerResult of(ClassInfo owner) {
    return new FieldOwnerResult(owner);
  }

  static FieldOwnerResult empty() {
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
