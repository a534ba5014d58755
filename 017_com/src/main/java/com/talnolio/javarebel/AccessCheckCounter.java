package com.talnolio.javarebel;

/**
 * The access check depth of one thread (held by AccessCheckThreadLocal for RebelState).
 */
final class AccessCheckCounter {

  private int value;

  public int intValue() {
    return value;
  }

  public void enter() {
    value++;
  }

  public void exit() {
    value--;
  }

  /**
   * Sets the depth back to a value that intValue returned earlier.
   */
  public void restore(int state) {
    value = state;
  }
}
