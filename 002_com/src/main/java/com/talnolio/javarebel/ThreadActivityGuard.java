/*
 * Static enter and exit pair over a private ActivityCounter; isActive answers for the calling
 * thread only.
 */
package com.talnolio.javarebel;

public class ThreadActivityGuard {
  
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
