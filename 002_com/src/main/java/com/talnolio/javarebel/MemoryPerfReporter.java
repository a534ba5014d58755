/*
 * Logs memory and class-count figures that other code writes into the public static counters, plus
 * the plugin bytes cache size. The static initializer registers one instance with PerfTimer. It
 * runs on first use of the class, including the first read or write of any counter. report only
 * reads the fields, so it prints the last values written.
 */
package com.talnolio.javarebel;

public class MemoryPerfReporter implements ProfileReporter {
  private static final Logger2 LOG = Logger2.getLogger("Core-Perf");

  /**
   * Written directly by other classes; volatile makes each write visible to whichever thread runs
   * report.
   */
  public static volatile int originalClasses;
  public static volatile int originalClassMemory;
  public static volatile int transformedClassMemory;
  public static volatile int updateableClasses;
  public static volatile int updateableClassOriginalUse;
  public static volatile int updateableClassProcessedUse;
  public static volatile int systemClasses;
  public static volatile int systemClassOriginalUse;
  public static volatile int systemClassProcessedUse;
  public static volatile int retransformedReloadableClasses;
  public static volatile int retransformedReloadableClassSizeIncrease;
  public static volatile int retransformedSystemClasses;
  public static volatile int retransformedSystemClassSizeIncrease;
  public static volatile int cachedGeneratedClasses;
  public static volatile int cachedGeneratedClassUse;
  
  static {
    // Runs once per loading of this class; the listener is added first, then every counter is set
    // to zero.
    PerfTimer.addListener(new MemoryPerfReporter());
    
    originalClasses = 0;
    originalClassMemory = 0;
    transformedClassMemory = 0;
    updateableClasses = 0;
    updateableClassOriginalUse = 0;
    updateableClassProcessedUse = 0;
    systemClasses = 0;
    systemClassOriginalUse = 0;
    systemClassProcessedUse = 0;
    retransformedReloadableClasses = 0;
    retransformedReloadableClassSizeIncrease = 0;
    retransformedSystemClasses = 0;
    retransformedSystemClassSizeIncrease = 0;
    cachedGeneratedClasses = 0;
    cachedGeneratedClassUse = 0;
  }
  
  @Override
  public void report() {
    LOG.info("=======================  Memory   =========================");
    LOG.info("Original Classes: " + originalClasses);
    LOG.info("Original Class Memory Use: " + originalClassMemory);
    LOG.info("Transformed Class Memory Use: " + transformedClassMemory);
    LOG.info("Updateable Classes: " + updateableClasses);
    LOG.info("Updateable Class Original Use: " + updateableClassOriginalUse);
    LOG.info("Updateable Class Processed Use: " + updateableClassProcessedUse);
    LOG.info("System Classes: " + systemClasses);
    LOG.info("System Class Original Use: " + systemClassOriginalUse);
    LOG.info("System Class Processed Use: " + systemClassProcessedUse);
    LOG.info("Retransformed Reloadable Classes: " + retransformedReloadableClasses);
    LOG.info("Retransformed Reloadable Class Size Increase: " + retransformedReloadableClassSizeIncrease);
    LOG.info("Retransformed System Classes: " + retransformedSystemClasses);
    LOG.info("Retransformed system Class Size Increase: " + retransformedSystemClassSizeIncrease);
    LOG.info("Cached Generated Classes: " + cachedGeneratedClasses);
    LOG.info("Cached Generated Class Use: " + cachedGeneratedClassUse);
    // This line comes from PluginManager rather than from a field of this class.
    LOG.info("Plugin Bytes Cache Memory Use: " + PluginManager.getTotalPluginSize());
  }
  
}
