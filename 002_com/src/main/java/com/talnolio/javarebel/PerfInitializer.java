package com.talnolio.javarebel;

/**
 * Forces initialization of each reporter so it registers with PerfTimers, and only then prints the
 * report, when performance logging is on.
 */
public class PerfInitializer {
  public static void initAll() {
    ResourcePerfReporter.init();
    LoadPerfReporter.init();
    GcPerfReporter.init();
    PreferencesPerfReporter.init();

    if (PerfTimer.isPerfLogEnabled()) {
      PerfTimer.runReport();
    }
  }
}
