/*
 * Counts resource and directory requests and cache hits in static counters. Each time PerfTimer
 * reports, it writes them with derived hit ratios to the performance log. The static block
 * registers one listener instance when the class is initialized.
 */
package com.talnolio.javarebel;

public class ResourceStats implements ReportListener {

  private static final CoreLogger log = CoreLogger.getInstance("Core-Perf");

  static {
    PerfTimer.addListener(new ResourceStats());
  }

  public static void recordCacheHit() {
    cacheHits++;
  }

  public static void recordOverheadCacheHit() {
    overheadCacheHits++;
  }

  public static void recordOverheadRequest() {
    overheadRequests++;
  }

  public static void recordOriginalRequest() {
    originalRequests++;
  }

  /**
   * Total counts original and overhead requests. Directory requests are kept apart.
   */
  private static int totalRequests() {
    return originalRequests + overheadRequests;
  }

  public static void recordDirRequest() {
    dirRequests++;
  }

  public static void recordDirCacheHit() {
    dirCacheHits++;
  }

  /**
   * Rounds to a whole percent: 3 hits of 4 requests gives 75. With no requests, 0f/0 is NaN and
   * Math.round returns 0.
   */
  private static int cacheHitRatio() {
    return Math.round(((float)cacheHits) / totalRequests() * 100);
  }

  /**
   * Divides by overhead requests alone, not by the total.
   */
  private static int overheadCacheHitRatio() {
    return Math.round(((float)overheadCacheHits) / overheadRequests * 100);
  }

  private static int dirCacheHitRatio() {
    return Math.round(((float)dirCacheHits) / dirRequests * 100);
  }

  public void onReport() {
    log.info("======================  Resource   ========================");
    log.info("Resource requests original: " + originalRequests);
    log.info("Resource requests overhead: " + overheadRequests);
    log.info("Resource requests total: " + totalRequests());
    log.info("Resource requests cached: " + cacheHits);
    log.info("Resource requests cache hit ratio: " + cacheHitRatio() + "%");
    log.info("Resource requests overhead cache hit ratio: " + overheadCacheHitRatio() + "%");
    log.info("Dir requests total: " + dirRequests);
    log.info("Dir requests cached: " + dirCacheHits);
    log.info("Dir requests cache hit ratio: " + dirCacheHitRatio() + "%");
  }

  private static volatile int cacheHits;
  private static volatile int overheadCacheHits;
  private static volatile int overheadRequests;
  private static volatile int originalRequests;
  private static volatile int dirRequests;
  private static volatile int dirCacheHits;

}
