/*
 * Static wrapper over one ActivityCounter, so every caller of enter, exit and isActive shares the
 * same counter.
 */
package com.talnolio.javarebel;

public class ReentrantScope {

  private static final ActivityCounter scope = new ActivityCounter();

  public static void enter() {
    scope.enter();
  }

  public static void exit() {
    scope.exit();
  }

  public static boolean isActive() {
    return scope.isActive();
  }

}
