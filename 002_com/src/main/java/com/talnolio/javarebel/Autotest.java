/*
 * Static hooks for an automated test agent: autotest mode is on when the rebel.autotest.agent
 * setting is present, a shared atomic counter tracks changes, and reload control is handed to
 * ClassChangeDetector.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ClassChangeDetector;
import java.util.concurrent.atomic.AtomicInteger;

public class Autotest {

  private static final boolean agentPresent = PluginConfig.getSetting("rebel.autotest.agent") != null;
  private static final AtomicInteger changeCounter = new AtomicInteger();

  public static boolean autotestMode() {
    return agentPresent;
  }
  
  public static void increaseChangeCounter() {
    changeCounter.getAndIncrement();
  }
  
  public static int getChangeCounter() {
    return changeCounter.get();
  }

  // wait for the previous single run of change detection
  public static void waitForReload() {
    ClassChangeDetector.waitForSingleRun();
  }

  /**
   * Detection is switched off first, then the in-flight detection run and class hashing are
   * awaited, so no reload is still underway when this returns.
   */
  public static void disableReloading() {
    ClassChangeDetector.disableChangeDetection();
    ClassChangeDetector.waitForSingleRun();
    ClassHashingService.awaitHashing();
  }
  
  public static void enableReloading() {
    ClassChangeDetector.enableChangeDetection();
  }
}
