/*
 * Static enter, exit and isActive over its own private ActivityCounter, independent of the other
 * guard classes.
 */
package com.talnolio.javarebel;

public class ActivityGuard {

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
