/*
 * Thread-local that starts each thread with an empty ArrayDeque, used as ReloadScope's per-thread
 * stack of open scopes.
 */
package com.talnolio.javarebel;

import java.util.ArrayDeque;
import java.util.Deque;

class ReloadScopeStackThreadLocal extends ThreadLocal<Deque<ReloadScope>> {
  protected ArrayDeque<ReloadScope> createDeque() {
    return new ArrayDeque<ReloadScope>();
  }

  @Override
  protected Deque<ReloadScope> initialValue() {
    return createDeque();
  }
}
