package com.talnolio.javarebel;

/**
 * Static access to a shared {@link ActivityCounter}.
 */
public class ActivityGuard2 {

  /**
   * One counter shared by all callers, so enter and exit on every thread change the same state.
   */
  private static final ActivityCounter tracker = new ActivityCounter();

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
