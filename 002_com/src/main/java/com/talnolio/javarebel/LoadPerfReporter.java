package com.talnolio.javarebel;

class LoadPerfReporter implements Action {
  private static final Logger2 LOG = Logger2.getLogger("Core-Perf");

  static {
    PerfTimers.register(new LoadPerfReporter());
  }

  /**
   * Registration happens in the static block; calling this only forces class initialization.
   */
  static void init() {}

  @Override
  public void execute() {
    LOG.info("======================  Load   ========================");
    LOG.info("Current load: " + RateEstimator.getRate());
    LOG.info("Average load: " + RateEstimator.getSmoothedRate());
  }
}
