/*
 * Holds a separate static ActivityCounter, so its isActive ignores sections entered through other
 * guard classes.
 */
package com.talnolio.javarebel;

public class NestingScope {
  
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
