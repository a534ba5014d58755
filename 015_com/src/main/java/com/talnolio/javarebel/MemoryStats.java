/*
 * Holds public counters of class counts and byte usage, which other code updates directly. When
 * PerfTimer asks for a report, it logs all of them plus PluginManager's plugin bytes cache size.
 * The class has no touch method, so its reporter is registered on first class initialization, such
 * as the first read or write of a counter. Each counter is a volatile int starting at zero.
 */
package com.talnolio.javarebel;

public class MemoryStats implements ProfileReporter {

  private static final RebelLogger logger = RebelLogger.getInstance("Core-Perf");

  static {
    // Runs once per class initialization, so a single instance is registered, and its report reads
    // the shared static counters.
    PerfTimer.addListener(new MemoryStats());
  }

  public static volatile int originalClasses = 0;
  public static volatile int originalClassMemory = 0;
  public static volatile int transformedClassMemory = 0;
  public static volatile int updateableClasses = 0;
  public static volatile int updateableClassOriginalUse = 0;
  public static volatile int updateableClassProcessedUse = 0;
  public static volatile int systemClasses = 0;
  public static volatile int systemClassOriginalUse = 0;
  public static volatile int systemClassProcessedUse = 0;
  public static volatile int retransformedReloadableClasses = 0;
  public static volatile int retransformedReloadableSizeIncrease = 0;
  public static volatile int retransformedSystemClasses = 0;
  public static volatile int retransformedSystemSizeIncrease = 0;
  public static volatile int cachedGeneratedClasses = 0;
  public static volatile int cachedGeneratedClassUse = 0;

  @Override
  public void report() {
    // Prints a header and then one line per counter in a fixed order. Counters are never reset
    // here, so each line shows a running total.
    logger.info("=======================  Memory   =========================");
    logger.info("Original Classes: " + originalClasses);
    logger.info("Original Class Memory Use: " + originalClassMemory);
    logger.info("Transformed Class Memory Use: " + transformedClassMemory);
    logger.info("Updateable Classes: " + updateableClasses);
    logger.info("Updateable Class Original Use: " + updateableClassOriginalUse);
    logger.info("Updateable Class Processed Use: " + updateableClassProcessedUse);
    logger.info("System Classes: " + systemClasses);
    logger.info("System Class Original Use: " + systemClassOriginalUse);
    logger.info("System Class Processed Use: " + systemClassProcessedUse);
    logger.info("Retransformed Reloadable Classes: " + retransformedReloadableClasses);
    logger.info("Retransformed Reloadable Class Size Increase: " + retransformedReloadableSizeIncrease);
    logger.info("Retransformed System Classes: " + retransformedSystemClasses);
    logger.info("Retransformed system Class Size Increase: " + retransformedSystemSizeIncrease);
    logger.info("Cached Generated Classes: " + cachedGeneratedClasses);
    logger.info("Cached Generated Class Use: " + cachedGeneratedClassUse);
    logger.info("Plugin Bytes Cache Memory Use: " + PluginManager.getTotalPluginSize());
  }
}
