/*
 * Static hooks that let an auto-test tool wait for a change-detector poll and switch class
 * reloading off or on.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ClassChangeDetector;

/**
 * Quick hooks for auto-test tools.
 */
public class Autotest {

  private static final boolean autotestAgent = ConfigProperties.getString("rebel.autotest.agent") != null;

  /**
   * @return true if the rebel.autotest.agent setting is present.
   */
  public static boolean autotestMode() {
    return autotestAgent;
  }

  public static void waitForReload() {
    ClassChangeDetector.waitForPoll();
  }

  public static void disableReloading() {
    ClassChangeDetector.disable();
    // After disabling, it waits for one more poll and then for pending scanner reloads before
    // returning.
    ClassChangeDetector.waitForPoll();
    ClassScanner.awaitReloads();
  }

  public static void enableReloading() {
    ClassChangeDetector.enable();
  }

}
