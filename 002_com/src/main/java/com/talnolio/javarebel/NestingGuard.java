/*
 * Static facade over its own ActivityCounter; an enter without a matching exit on the same thread
 * leaves isActive true there.
 */
package com.talnolio.javarebel;

public class NestingGuard {
  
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
