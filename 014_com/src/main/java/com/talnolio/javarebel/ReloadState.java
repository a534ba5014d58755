package com.talnolio.javarebel;

/**
 * Tracks whether the first reload has happened yet.
 */
public class ReloadState {

  /**
   * Volatile so that the change made by afterReload is seen by all threads. It only ever goes from
   * true to false.
   */
  private static volatile boolean reloadPending = true;
  
  public static boolean beforeReload() {
    return reloadPending;
  }
  
  public static void afterReload() {
    reloadPending = false;
  }
}
