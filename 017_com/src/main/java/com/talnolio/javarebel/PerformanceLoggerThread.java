/*
 * Loops forever on a five-second cycle, triggering the periodic profile report, a throttled stack
 * dump, and under test hacks a dump once no log event has been seen for 50 seconds.
 */
package com.talnolio.javarebel;

final class PerformanceLoggerThread extends Thread {

  public void run() {
    while (true) {
      try {
        Thread.sleep(5 * 1000);
      } catch (InterruptedException e) {
      }
      if (PerfTimer.isPerfLogEnabled()) {
        PerfTimer.runReport();
      }
      if (PerfTimer.getStackDumpThresholdMs() > 0) {
        PerfTimer.runStackDump();
      }
      if (PerfTimer.isTestHacks() && LogWriter.lastEventTime + 50 * 1000 < System.currentTimeMillis()) {
        PerfTimer.runStackDump();
      }
    }
  }

}
