/*
 * Gives each thread its own empty ArrayDeque the first time FLAGS.get() is called on it.
 */
package com.talnolio.javarebel;

import java.util.ArrayDeque;
import java.util.Deque;

final class FlagStackThreadLocal extends ThreadLocal<Deque<Boolean>> {
  protected Deque<Boolean> createStack() {
    return new ArrayDeque<Boolean>();
  }

  @Override
  protected Deque<Boolean> initialValue() {
    return createStack();
  }
}
