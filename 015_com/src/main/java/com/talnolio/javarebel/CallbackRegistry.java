/*
 * Stores one start and one stop callback and runs them around nested start/stop calls by means of
 * a static MonitorCounter. The fields are volatile, so a callback set on one thread is seen by
 * later calls on other threads.
 */
package com.talnolio.javarebel;

public class CallbackRegistry {
  private final static MonitorCounter guard = new MonitorCounter();
  
  private static volatile Runnable startCallback, stopCallback;
  
  private static boolean isActive() {
    return guard.isHeld();
  }
  
  // Callbacks fire only on the outermost start/stop pair.
  public static void runStart() {
    Runnable callback = getStartCallback();
    if (!isActive() && callback != null) {
      callback.run();
    }
    guard.enter();
  }
  
  /**
   * Exits before checking, the reverse of runStart, so the stop callback sees the counter state
   * after its own exit.
   */
  public static void runStop() {
    guard.exit();
    Runnable callback = getStopCallback();
    if (!isActive() && callback != null) {
      callback.run();
    }
  }
  
  public static void setStartCallback(Runnable callback) {
    startCallback = callback;
  }
  
  public static void setStopCallback(Runnable callback) {
    stopCallback = callback;
  }
  
  private static Runnable getStartCallback() {
    return startCallback;
  }
  
  private static Runnable getStopCallback() {
    return stopCallback;
  }
}
