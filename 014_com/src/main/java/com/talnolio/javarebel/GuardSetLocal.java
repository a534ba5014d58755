/*
 * Gives each thread its own empty HashSet of strings the first time it calls get; RecursionGuard
 * keeps its per-thread names here.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

final class GuardSetLocal extends ThreadLocal<Set<String>> {
  protected Set<String> newSet() {
    return new HashSet<String>();
  }
  protected Set<String> initialValue() {
    return newSet();
  }
}
