package com.talnolio.javarebel;

import java.util.Set;

/**
 * Per-thread state of {@link ProcessingGuard}: nesting depth and the class names processed at that depth.
 * 
 */
class GuardState {

  int depth = 0;
  Set<String> processedClasses = new OrderedSet<String>();

  /**
   * Clears the names only. The depth is kept and managed by GuardStateLocal.
   */
  void reset() {
    processedClasses.clear();
  }
}
