package com.talnolio.javarebel;

/**
 * A boolean flag kept per thread: set() raises it for the current thread only, clear() lowers it,
 * and a thread that never called set() sees it lowered.
 */
final class ThreadFlag {

  private final ThreadLocal<Boolean> value = new ThreadLocal<Boolean>();

  void set() {
    value.set(Boolean.TRUE);
  }

  void clear() {
    value.remove();
  }

  boolean isSet() {
    return value.get() != null;
  }
}
