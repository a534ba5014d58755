/*
 * Static wrapper over one shared MonitorCounter, forwarding enter, exit and the held check.
 */
package com.talnolio.javarebel;

public class ReentryGuard {
  private final static MonitorCounter depth = new MonitorCounter();
  
  public static void enter() {
    depth.enter();
  }
  
  public static void exit() {
    depth.exit();
  }
  
  public static boolean isActive() {
    return depth.isHeld();
  }
}
