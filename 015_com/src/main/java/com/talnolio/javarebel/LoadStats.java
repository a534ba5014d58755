/*
 * Registers one instance with PerfTimer when the class loads, which touch forces. report logs the
 * current and average load, which may take a new sample.
 */
package com.talnolio.javarebel;

class LoadStats implements ProfileReporter {

  private static final RebelLogger logger = RebelLogger.getInstance("Core-Perf");
  
  static {
    PerfTimer.addListener(new LoadStats());
  }

  static void touch() {}
  
  @Override
  public void report() {
    logger.info("======================  Load   ========================");
    logger.info("Current load: " + LoadAverage.getCurrentLoad());
    logger.info("Average load: " + LoadAverage.getAverageLoad());
  }
}
