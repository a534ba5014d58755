/*
 * Holds public counters of class counts and byte sizes, updated from outside, and logs them with
 * string cache and plugin cache sizes when PerfTimer asks for a report. One instance is registered
 * as a listener during class initialization.
 */
package com.talnolio.javarebel;

/**
 * Used to report memory info
 */
public class MemoryPerfReporter implements ProfileReporter {
  private static final RebelLogger log = RebelLogger.getInstance("Core-Perf");
  static {
    PerfTimer.addListener(new MemoryPerfReporter());
  }
  /**
   * AgentBootstrap.transform splits each class into original, instrumented or overhead, bumping
   * one count here and adding its byte length to the matching memory counter.
   */
  public static volatile int overheadClasses = 0;
  public static volatile int instrumentedClasses = 0;
  public static volatile int originalClasses = 0;
  public static volatile int overheadMemory = 0;
  public static volatile int instrumentedOriginalMemory = 0;
  public static volatile int instrumentedProcessedMemory = 0;
  public static volatile int originalMemory = 0;

  public void report() {
    log.info("=======================  Memory   =========================");
    log.info("Rebel Constant Pool Length: " + StringCache.size());
    log.info("Rebel Constant Pool Memory Use: " + StringCache.estimatedBytes());
    log.info("Original Classes: " + originalClasses);
    log.info("Original Class Memory Use: " + originalMemory);
    log.info("Instrumented Classes: " + instrumentedClasses);
    log.info("Instrumented Class Original Use: " + instrumentedOriginalMemory);
    log.info("Instrumented Class Processed Use: " + instrumentedProcessedMemory);
    log.info("Overhead Classes: " + overheadClasses);
    log.info("Overhead Class Memory Use: " + overheadMemory);
    log.info("Plugin Bytes Cache Memory Use: " + PluginManager.getTotalSize());
  }
}
