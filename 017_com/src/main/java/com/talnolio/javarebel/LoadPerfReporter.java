/*
 * Logs current and smoothed load from FrameRateMeter on report; one instance is registered as a
 * PerfTimer listener when the class is initialized.
 */
package com.talnolio.javarebel;

/**
 * Used to report system load info
 */
public class LoadPerfReporter implements ProfileReporter {
  private static final RebelLogger log = RebelLogger.getInstance("Core-Perf");
  static {
    PerfTimer.addListener(new LoadPerfReporter());
  }

  public static void touch() {
    // forces class initialization
  }

  public void report() {
    log.info("======================  Load   ========================");
    log.info("Current load: " + FrameRateMeter.getRate());
    log.info("Average load: " + FrameRateMeter.getSmoothedRate());
  }
}
