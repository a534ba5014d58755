/*
 * Counts resource and directory requests through static increment methods. On each PerfTimer
 * report it logs the counts and their hit ratios as rounded whole percentages. Loading the class
 * registers one instance, and touch exists to force that. Counters are never reset, so every
 * report shows totals since startup.
 */
package com.talnolio.javarebel;

public class ResourceStats implements ProfileReporter {

  private static final RebelLogger logger = RebelLogger.getInstance("Core-Perf");

  private volatile static int cachedRequests = 0;
  private volatile static int overheadCacheHits = 0;
  private volatile static int overheadRequests = 0;
  private volatile static int originalRequests = 0;
  private volatile static int cacheCheckedRequests = 0;
  private volatile static int cacheHits = 0;
  private volatile static int dirRequests = 0;
  private volatile static int dirCachedRequests = 0;

  static {
    PerfTimer.addListener(new ResourceStats());
  }

  static void touch() {}

  public static void incCachedRequests() {
    cachedRequests++;
  }

  public static void incOverheadCacheHits() {
    overheadCacheHits++;
  }

  public static void incOverheadRequests() {
    overheadRequests++;
  }

  public static void incOriginalRequests() {
    originalRequests++;
  }

  /**
   * Original plus overhead requests form the denominator of the overall cache hit ratio.
   */
  private static int totalRequests() {
    return originalRequests + overheadRequests;
  }

  public static void incCacheHits() {
    cacheHits++;
  }

  public static void incCacheCheckedRequests() {
    cacheCheckedRequests++;
  }

  public static void incDirRequests() {
    dirRequests++;
  }

  public static void incDirCachedRequests() {
    dirCachedRequests++;
  }

  /**
   * Example: 30 cached requests out of 80 original plus 20 overhead gives 30.0, rounded to 30.
   */
  private static long cacheHitRatio() {
    return Math.round((cachedRequests * 100.0) / totalRequests());
  }

  /**
   * The denominator is overhead requests alone, so this ratio covers only hits among overhead
   * requests.
   */
  private static long overheadCacheHitRatio() {
    return Math.round((overheadCacheHits * 100.0) / overheadRequests);
  }

  private static long cacheCheckedHitRatio() {
    return Math.round((cacheHits * 100.0) / cacheCheckedRequests);
  }

  private static long dirCacheHitRatio() {
    return Math.round((dirCachedRequests * 100.0) / dirRequests);
  }

  @Override
  public void report() {
    logger.info("======================  Resource   ========================");
    // This pair of lines is printed only once some request has gone through the cache check.
    if (cacheCheckedRequests > 0) {
      logger.info("Resources requests original: " + cacheCheckedRequests);
      logger.info("Resources requests cache hit ratio: " + cacheCheckedHitRatio() + "%");
    }
    logger.info("Resource requests original: " + originalRequests);
    logger.info("Resource requests overhead: " + overheadRequests);
    logger.info("Resource requests total: " + totalRequests());
    logger.info("Resource requests cached: " + cachedRequests);
    logger.info("Resource requests cache hit ratio: " + cacheHitRatio() + "%");
    logger.info("Resource requests overhead cache hit ratio: " + overheadCacheHitRatio() + "%");
    logger.info("Dir requests total: " + dirRequests);
    logger.info("Dir requests cached: " + dirCachedRequests);
    logger.info("Dir requests cache hit ratio: " + dirCacheHitRatio() + "%");
  }
}
