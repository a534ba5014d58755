/*
 * Gives each thread its own OrderedSet on first get, and keeps the ClassInfo passed at
 * construction.
 */
package com.talnolio.javarebel;

import java.util.Set;

class LoadingClassSet extends ThreadLocal<Set<String>> {
  final ClassInfo info;
  
  LoadingClassSet(ClassInfo info)
  {
    this.info = info;
  }
  
  protected Set<String> newLoadingSet() {
    return new OrderedSet();
  }
  
  @Override
  protected Set<String> initialValue()
  {
    return newLoadingSet();
  }
}
