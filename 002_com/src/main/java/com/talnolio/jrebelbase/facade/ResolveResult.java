package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassInfo;

/**
 * Holder of a resolved ClassInfo. empty() returns one shared instance whose target is null.
 */
class ResolveResult {

  private static final ResolveResult EMPTY = new ResolveResult(null);

  private final ClassInfo target;

  private ResolveResult(ClassInfo target) {
    this.target = target;
  }

  static ResolveResult of(ClassInfo target) {
    return new ResolveResult(target);
  }

  static ResolveResult empty() {
    return EMPTY;
  }

  ClassInfo getTarget() {
    return target;
  }

}
