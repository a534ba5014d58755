/*
 * One static ActivityCounter; while active, retransformation of defined classes serves cached
 * bytes.
 */
package com.talnolio.javarebel;

public class TransformingState {
  private static final ActivityCounter guard = new ActivityCounter();

  public static void enter() {
    guard.enter();
  }

  public static void exit() {
    guard.exit();
  }

  public static boolean isActive() {
    return guard.isActive();
  }
}
