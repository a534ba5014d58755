/*
 * Keeps a single static MonitorCounter and forwards enter, exit and held checks to it.
 */
package com.talnolio.javarebel;

public class ReentryFacade {
  private final static MonitorCounter counter = new MonitorCounter();
  
  public static void enter() {
    counter.enter();
  }
  
  public static void exit() {
    counter.exit();
  }
  
  public static boolean isActive() {
    return counter.isHeld();
  }
}
