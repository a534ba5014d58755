/*
 * Logs how many times and for how long the preferences file was locked, read from FileStoreStats,
 * when PerfTimer reports.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.FileStoreStats;

class PreferencesPerfReporter implements ProfileReporter {
  private static final Logger2 LOG = Logger2.getLogger("Core-Perf");

  static {
    PerfTimer.addListener(new PreferencesPerfReporter());
  }

  static void init() {}

  @Override
  public void report() {
    LOG.info("=====================  Preferences   ========================");

    long lockCount = FileStoreStats.getLockCount();
    long lockDuration = FileStoreStats.getLockDuration();

    LOG.info("Preference file locked " + lockCount + " times");
    // Divides by one million to print milliseconds: 2,500,000 prints 2.5 ms.
    LOG.info("Preference file total lock duration: " + (double)lockDuration / 1000000d + " ms");
  }
}
