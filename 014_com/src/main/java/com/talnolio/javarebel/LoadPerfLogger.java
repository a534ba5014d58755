package com.talnolio.javarebel;

public class LoadPerfLogger implements ProfileReporter {

  private static final CoreLogger log = CoreLogger.getInstance("Core-Perf");

  static {
    // Registered once, during class initialisation; later initialize() calls add no further
    // listener.
    PerfTimer.addListener(new LoadPerfLogger());
  }

  // empty method; calling it only makes sure that this class is initialised.
  public static void initialize() {}

  public void report() {
    log.info("======================  Load   ========================");
    log.info("Current load: " + RequestRateMeter.getRate());
    log.info("Average load: " + RequestRateMeter.getAverage());
  }

}
