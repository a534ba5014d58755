/*
 * Keeps a per-thread stack of booleans in FLAGS; each push must be paired with a pop on the same
 * thread.
 */
package com.talnolio.javarebel;

import java.util.Deque;

/**
 * Per-thread stack of boolean flags.
 */
public class FlagStack {
  public static final ThreadLocal<Deque<Boolean>> FLAGS = new FlagStackThreadLocal();

  public static void pushTrue() {
    FLAGS.get().push(Boolean.TRUE);
  }

  public static void pushFalse() {
    FLAGS.get().push(Boolean.FALSE);
  }

  /**
   * Removes only the top entry; on an empty stack, Deque.pop throws NoSuchElementException.
   */
  public static void pop2() {
    FLAGS.get().pop();
  }

  public static boolean isTopTrue() {
    Deque<Boolean> stack = FLAGS.get();
    // An empty stack reads as false rather than throwing.
    if (stack.isEmpty()) {
      return false;
    } else {
      return stack.peek();
    }
  }
}
