/*
 * Logs RateEstimator's current and smoothed rates whenever PerfTimer reports; calling init() loads
 * the class, and its static block registers the reporter.
 */
package com.talnolio.javarebel;

class LoadPerfReporter implements ProfileReporter {
  private static final Logger2 LOG = Logger2.getLogger("Core-Perf");

  static {
    PerfTimer.addListener(new LoadPerfReporter());
  }

  static void init() {}

  @Override
  public void report() {
    LOG.info("======================  Load   ========================");
    LOG.info("Current load: " + RateEstimator.getRate());
    LOG.info("Average load: " + RateEstimator.getSmoothedRate());
  }
}
