package com.talnolio.javarebel;

public class NestedActivityGuard {

  /**
   * Separate counter; activity here is independent of every other guard class.
   */
  private final static ActivityCounter tracker = new ActivityCounter();

  public static void enter() {
    tracker.enter();
  }

  public static void exit() {
    tracker.exit();
  }

  public static boolean isActive() {
    return tracker.isActive();
  }

}
