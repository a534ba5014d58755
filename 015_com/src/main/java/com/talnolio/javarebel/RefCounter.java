package com.talnolio.javarebel;

/**
 * Mutable count of nested acquisitions of one entry, used by a single thread (no
 * synchronization).
 */
final class RefCounter {

  private int count;

  RefCounter(int initialCount) {
    this.count = initialCount;
  }

  void increment() {
    count++;
  }

  void decrement() {
    count--;
  }

  int intValue() {
    return count;
  }
}
