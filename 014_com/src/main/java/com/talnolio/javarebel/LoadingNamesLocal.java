/*
 * Gives each thread its own empty set of class names that a ResourceRuntime is loading, so
 * re-entrant loads can be detected.
 */
package com.talnolio.javarebel;

import java.util.Set;

class LoadingNamesLocal extends ThreadLocal {
  final ResourceRuntime runtime;

  LoadingNamesLocal(ResourceRuntime runtime) {
    super();
    this.runtime = runtime;
  }

  protected Set<String> createNameSet () { return new HashSetBase<String>(); }

  @Override
  protected Object initialValue () { return createNameSet(); }
}
