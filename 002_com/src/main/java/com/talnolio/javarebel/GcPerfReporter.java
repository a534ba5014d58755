/*
 * Logs, for each garbage collector, its total collection time and count plus the change since the
 * previous report. Calling init() loads the class, and its static block registers an instance with
 * PerfTimer. lastSnapshots and lastTime carry state from one report call to the next.
 */
package com.talnolio.javarebel;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GcPerfReporter implements ProfileReporter {
  private static final Logger2 LOG = Logger2.getLogger("Core-Perf");

  static {
    PerfTimer.addListener(new GcPerfReporter());
  }

  static void init() {}

  private final Map<String,GcSnapshot> lastSnapshots = new HashMap<String,GcSnapshot>();

  private long lastTime = System.currentTimeMillis();

  @Override
  public void report() {
    LOG.info("==========================  GC  =============================");

    final long now = System.currentTimeMillis();

    List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();

    for (GarbageCollectorMXBean gc : gcs) {
      String name = gc.getName();
      long time = gc.getCollectionTime();
      long count = gc.getCollectionCount();

      // A collector with no earlier snapshot is compared with itself, so its first line shows +0
      // and 0.0%.
      GcSnapshot snapshot = lastSnapshots.get(name);
      if (snapshot == null)
        snapshot = new GcSnapshot(time, count);

      long snapshotAge = now - lastTime;
      // Share of wall time spent collecting: 50 ms of new collection over 1000 ms prints 5.0%.
      double ratio = (double)(time - snapshot.collectionTime) / (double)snapshotAge;

      LOG.info(String.format("%s: Time: %d (+%d (%.1f%%)), Count: %d (+%d)",
          name, time, (time - snapshot.collectionTime), ratio * 100, count, (count - snapshot.collectionCount)));

      lastSnapshots.put(name, new GcSnapshot(time, count));
    }

    lastTime = now;

  }
}
