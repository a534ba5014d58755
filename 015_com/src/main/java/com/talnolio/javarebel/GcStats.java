/*
 * On each report, logs every garbage collector's cumulative time and count, the increase since the
 * previous report, and that increase as a share of elapsed wall time. Loading the class registers
 * one instance with PerfTimer when Java 5 is available, and touch exists only to force that
 * loading.
 */
package com.talnolio.javarebel;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

class GcStats implements ProfileReporter {

  private static final RebelLogger logger = RebelLogger.getInstance("Core-Perf");

  private final Map<String, GcSnapshot> lastSnapshots = new HashMap<String, GcSnapshot>();
  private long lastSampleMs = System.currentTimeMillis();

  static void touch() {}
  
  static {
    if (EnvironmentUtil.hasJava5()) {
      PerfTimer.addListener(new GcStats());
    }
  }

  @Override
  public void report() {
    logger.info("==========================  GC  =============================");
    long nowMs = System.currentTimeMillis();

    for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
      String name = gcBean.getName();
      long timeMs = gcBean.getCollectionTime();
      long count = gcBean.getCollectionCount();

      GcSnapshot lastSnapshot = lastSnapshots.get(name);
      // A collector seen for the first time uses its current values as the baseline, so its
      // increases print as zero.
      if (lastSnapshot == null) {
        lastSnapshot = new GcSnapshot(timeMs, count);
      }

      long delta = nowMs-lastSampleMs;
      // Example: 50 ms more GC time over 2000 ms elapsed gives 0.025, printed as 2.5%.
      double ratio = (double) (timeMs - lastSnapshot.collectionTime) / delta;

      logger.info(String.format("%s: Time: %d (+%d (%.1f%%)), Count: %d (+%d)",
          name,
          timeMs,
          timeMs-lastSnapshot.collectionTime, ratio * 100.0,
          count,
          count-lastSnapshot.collectionCount));

      lastSnapshots.put(name, new GcSnapshot(timeMs, count));
    }

    lastSampleMs = nowMs;
  }
}
