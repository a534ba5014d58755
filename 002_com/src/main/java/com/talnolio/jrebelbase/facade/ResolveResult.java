/*
 * Immutable holder for MethodResolver's outcome; a null target means no match, and every empty
 * result is the one shared EMPTY instance.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassChange;

class ResolveResult {

  private static final ResolveResult EMPTY = new ResolveResult(null);

  private final ClassChange target;

  private ResolveResult(ClassChange target) {
    this.target = target;
  }

  static ResolveResult of(ClassChange target) {
    return new ResolveResult(target);
  }

  static ResolveResult empty() {
    return EMPTY;
  }

  ClassChange getTarget() {
    return target;
  }

}
