package com.talnolio.jrebelbase.facade;

import com.talnolio.reload.ClassChangeDetector;

/**
 * Reload state holder.
 */
public class ReloadState {

  /** true = we are before reload, false = we are after reload */
  private static volatile boolean beforeReloadState = true;

  public static boolean beforeReload() {
    return beforeReloadState;
  }

  /**
   * One-way switch: nothing here sets the flag back to true.
   */
  public static void afterReload() {
    beforeReloadState = false;
  }

  public static void reloadPendingChanges() {
    ClassChangeDetector.waitForSingleRun();
  }
}
