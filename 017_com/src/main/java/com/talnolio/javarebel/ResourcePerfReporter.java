/*
 * Counts resource and directory requests, split into original, overhead and cached, and logs
 * totals and hit ratios on report. One listener instance is registered during class
 * initialization.
 */
package com.talnolio.javarebel;

/**
 * Used to report resource performance info
 */
public class ResourcePerfReporter implements ProfileReporter {
  private static final RebelLogger log = RebelLogger.getInstance("Core-Perf");

  static {
    PerfTimer.addListener(new ResourcePerfReporter());
  }

  private static volatile int cachedRequests;
  private static volatile int overheadCachedRequests;
  private static volatile int overheadRequests;
  private static volatile int originalRequests;
  private static volatile int dirRequests;
  private static volatile int dirCachedRequests;

  public static void countCachedRequest() {
    cachedRequests++;
  }

  public static void countOverheadCachedRequest() {
    overheadCachedRequests++;
  }

  public static void countOverheadRequest() {
    overheadRequests++;
  }

  public static void countOriginalRequest() {
    originalRequests++;
  }

  /**
   * Cached requests are counted separately and not included in this sum.
   */
  private static int totalRequests() {
    return originalRequests + overheadRequests;
  }

  public static void countDirRequest() {
    dirRequests++;
  }

  public static void countDirCachedRequest() {
    dirCachedRequests++;
  }

  /**
   * e.g. 30 cached out of 80 original plus 40 overhead requests gives 30/120 = 25. With a zero
   * total, a positive count gives float infinity, which rounds to Integer.MAX_VALUE, and 0/0 gives
   * NaN, which rounds to 0.
   */
  private static int cacheHitPercent() {
    return Math.round(((float)cachedRequests / totalRequests()) * 100);
  }

  /**
   * Divides only by overhead requests, with the same rounding and zero-divisor behaviour.
   */
  private static int overheadCacheHitPercent() {
    return Math.round(((float) overheadCachedRequests / overheadRequests) * 100);
  }

  /**
   * Directory hits over directory requests, with the same rounding.
   */
  private static int dirCacheHitPercent() {
    return Math.round(((float)dirCachedRequests / dirRequests) * 100);
  }

  public void report() {
    log.info("======================  Resource   ========================");
    log.info("Resource requests original: "+originalRequests);
    log.info("Resource requests overhead: "+overheadRequests);
    log.info("Resource requests total: "+totalRequests());
    log.info("Resource requests cached: "+cachedRequests);
    log.info("Resource requests cache hit ratio: "+cacheHitPercent()+"%");
    log.info("Resource requests overhead cache hit ratio: " + overheadCacheHitPercent() + "%");

    log.info("Dir requests total: "+dirRequests);
    log.info("Dir requests cached: "+dirCachedRequests);
    log.info("Dir requests cache hit ratio: "+dirCacheHitPercent()+"%");
  }

}
