/*
 * Logs current and average system load from SystemLoad on each report. Loading the class hands one
 * instance to PerfTimer.addListener, and the empty init only triggers that loading.
 */
package com.talnolio.javarebel;

/**
 * Reports system load stats.
 */
class LoadPerfMonitor implements ProfileReporter {
  private static final Logger2 LOG = Logger2.getLogger("Core-Perf");

  static {
    PerfTimer.addListener(new LoadPerfMonitor());
  }

  static void init() {
  }

  @Override
  public void report() {
    LOG.log("======================  Load   ========================");
    LOG.log("Current load: "+SystemLoad.currentLoad());
    LOG.log("Average load: "+SystemLoad.averageLoad());
  }
}
