/*
 * Thread-local that gives each thread its own empty HashSet of resource names, used by
 * ClassLoaderRegistration to detect re-entrant class loads.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

class LoadingClassesThreadLocal extends ThreadLocal<Set<String>> {

  final ClassLoaderRegistration runtime;

  LoadingClassesThreadLocal(ClassLoaderRegistration runtime) {
    this.runtime = runtime;
  }

  protected Set<String> createSet() {
    return new HashSet<String>();
  }

  @Override
  protected Set<String> initialValue() {
    return createSet();
  }

}
