/*
 * Holds class and memory counters as public volatile statics, and report logs them together with
 * PluginManager's plugin bytes cache size. The static initializer hands one instance to
 * PerfTimer.addListener the first time the class is initialized, which any access to a counter
 * field triggers, since none of them is a constant. Nothing here changes the counters; they start
 * at zero.
 */
package com.talnolio.javarebel;

/**
 * Object which logs class memory counters and the plugin bytes cache size.
 */
public class MemoryPerfLogger implements ProfileReporter {

  private static final CoreLogger log = CoreLogger.getInstance("Core-Perf");

  static {
    PerfTimer.addListener(new MemoryPerfLogger());
  }

  /**
   * volatile makes each write visible to the thread running report, but report reads each counter
   * separately, so one report is not a consistent snapshot across counters.
   */
  public static volatile int originalClassCount = 0;
  public static volatile int originalClassMemory = 0;
  public static volatile int transformedClassMemory = 0;

  public static volatile int updateableClassCount = 0;
  public static volatile int updateableClassOriginalMemory = 0;
  public static volatile int updateableClassProcessedMemory = 0;

  public static volatile int systemClassCount = 0;
  public static volatile int systemClassOriginalMemory = 0;
  public static volatile int systemClassProcessedMemory = 0;

  public static volatile int retransformedReloadableClassCount = 0;
  public static volatile int retransformedReloadableClassSizeIncrease = 0;

  public static volatile int retransformedSystemClassCount = 0;
  public static volatile int retransformedSystemClassSizeIncrease = 0;

  public static volatile int cachedGeneratedClassCount = 0;
  public static volatile int cachedGeneratedClassMemory = 0;

  @Override
  public void report() {
    // Each line reads its counter at that moment; the last line queries PluginManager rather than
    // a field of this class.
    log.info("=======================  Memory   =========================");
    log.info("Original Classes: " + originalClassCount);
    log.info("Original Class Memory Use: " + originalClassMemory);
    log.info("Transformed Class Memory Use: " + transformedClassMemory);
    log.info("Updateable Classes: " + updateableClassCount);
    log.info("Updateable Class Original Use: " + updateableClassOriginalMemory);
    log.info("Updateable Class Processed Use: " + updateableClassProcessedMemory);
    log.info("System Classes: " + systemClassCount);
    log.info("System Class Original Use: " + systemClassOriginalMemory);
    log.info("System Class Processed Use: " + systemClassProcessedMemory);
    log.info("Retransformed Reloadable Classes: " + retransformedReloadableClassCount);
    log.info("Retransformed Reloadable Class Size Increase: " + retransformedReloadableClassSizeIncrease);
    log.info("Retransformed System Classes: " + retransformedSystemClassCount);
    log.info("Retransformed system Class Size Increase: " + retransformedSystemClassSizeIncrease);
    log.info("Cached Generated Classes: " + cachedGeneratedClassCount);
    log.info("Cached Generated Class Use: " + cachedGeneratedClassMemory);
    log.info("Plugin Bytes Cache Memory Use: " + PluginManager.getTotalPluginSize());
  }

}
