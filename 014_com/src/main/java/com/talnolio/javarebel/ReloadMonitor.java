/*
 * Static enter and exit calls that update one shared MonitorCounter, whose depth is kept per
 * thread.
 */
package com.talnolio.javarebel;

public class ReloadMonitor {

  private static final MonitorCounter monitorCounter = new MonitorCounter();

  public static void enter() {
    monitorCounter.enter();
  }

  public static void exit() {
    monitorCounter.exit();
  }

  public static boolean isActive() {
    return monitorCounter.isHeld();
  }
}
