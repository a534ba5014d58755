/*
 * Logs each garbage collector the JVM reports, with its cumulative collection time and count plus
 * the change since the previous report. Per-collector totals from the last call are kept in a map
 * keyed by collector name. The wall-clock time of that call is kept in lastTimestamp, so each
 * report measures the interval since the previous one. Loading the class hands one instance to
 * PerfTimer.addListener.
 */
package com.talnolio.javarebel;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports GC times and counts since the previous report.
 */
class GcPerfMonitor implements ProfileReporter {
  private static final Logger2 LOG = Logger2.getLogger("Core-Perf");

  static {
    PerfTimer.addListener(new GcPerfMonitor());
  }

  /**
   * Has no body; calling it only forces class initialization, so the static block above runs, once
   * per class loader.
   */
  static void init() {
  }

  private final Map<String, GcCounts> gcCounts = new HashMap<String, GcCounts>();
  private long lastTimestamp = System.currentTimeMillis();

  @Override
  public void report() {
    LOG.log("==========================  GC  =============================");
    long now = System.currentTimeMillis();
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      String name = gc.getName();
      long currentCollectionTime = gc.getCollectionTime();
      long currentCollectionCount = gc.getCollectionCount();
      GcCounts last = gcCounts.get(name);
      // A collector seen for the first time is compared with its own current values, so its first
      // line shows +0 and a 0.0% share.
      if (last == null) {
        last = new GcCounts(currentCollectionTime, currentCollectionCount);
      }
      long timeDiff = (now - lastTimestamp);
      double diffMillis = (currentCollectionTime - last.collectionTime);
      // Share of the elapsed wall time spent in this collector. For example, time rising from 1200
      // to 1500 ms over a 10000 ms interval gives 0.03, logged as 3.0%.
      double load = diffMillis / timeDiff;
      LOG.log(String.format("%s: Time: %d (+%d (%.1f%%)), Count: %d (+%d)", name, currentCollectionTime,
          currentCollectionTime - last.collectionTime,
          (100 * load),
          currentCollectionCount, (currentCollectionCount - last.collectionCount)));
      gcCounts.put(name, new GcCounts(currentCollectionTime, currentCollectionCount));
    }
    // Updated once, after the loop, so every collector in this report is measured over the same
    // interval.
    lastTimestamp = now;
  }
}
