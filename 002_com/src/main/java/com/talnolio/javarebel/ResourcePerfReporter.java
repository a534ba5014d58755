/*
 * Counts resource, directory and overhead requests and their cache hits through the static inc
 * methods, and logs totals and hit ratios when PerfTimer reports. Calling init() loads the class,
 * and its static block registers the reporter.
 */
package com.talnolio.javarebel;

public class ResourcePerfReporter implements ProfileReporter {
  private static final Logger2 LOG = Logger2.getLogger("Core-Perf");

  /**
   * Cache hits counted against the sum of original and overhead requests.
   */
  private static volatile int cachedRequests = 0;

  private static volatile int overheadCacheHits = 0;
  private static volatile int overheadRequests = 0;
  private static volatile int originalRequests = 0;

  private static volatile int resourceRequests = 0;
  private static volatile int resourceCacheHits = 0;

  private static volatile int dirRequests = 0;
  private static volatile int dirCacheHits = 0;
  
  static {
    PerfTimer.addListener(new ResourcePerfReporter());
  }

  static void init() {}

  /**
   * Counters only grow and nothing here resets them, so each report covers everything since the
   * class loaded.
   */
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

  private static int getTotalRequests() {
    return originalRequests + overheadRequests;
  }

  public static void incResourceCacheHits() {
    resourceCacheHits++;
  }

  public static void incResourceRequests() {
    resourceRequests++;
  }

  public static void incDirRequests() {
    dirRequests++;
  }

  public static void incDirCacheHits() {
    dirCacheHits++;
  }

  private static long getCacheHitRatio() {
    // Ratios are rounded whole percents: 30 cached out of 100 original plus 20 overhead gives
    // 30*100.0/120 = 25.
    return Math.round(cachedRequests * 100.0 / getTotalRequests());
  }

  private static long getOverheadCacheHitRatio() {
    return Math.round(overheadCacheHits * 100.0 / overheadRequests);
  }

  private static long getResourceCacheHitRatio() {
    return Math.round(resourceCacheHits * 100.0 / resourceRequests);
  }

  private static long getDirCacheHitRatio() {
    return Math.round(dirCacheHits * 100.0 / dirRequests);
  }

  @Override
  public void report() {
    LOG.info("======================  Resource   ========================");

    // Resource lines print only once a resource request was counted, so that ratio has a nonzero
    // divisor.
    if (resourceRequests > 0) {
      LOG.info("Resources requests original: " + resourceRequests);
      LOG.info("Resources requests cache hit ratio: " + getResourceCacheHitRatio() + "%");
    }

    // The remaining lines print on every report, whatever the counters hold.
    LOG.info("Resource requests original: " + originalRequests);
    LOG.info("Resource requests overhead: " + overheadRequests);
    LOG.info("Resource requests total: " + getTotalRequests());
    LOG.info("Resource requests cached: " + cachedRequests);
    LOG.info("Resource requests cache hit ratio: " + getCacheHitRatio() + "%");
    LOG.info("Resource requests overhead cache hit ratio: " + getOverheadCacheHitRatio() + "%");
    LOG.info("Dir requests total: " + dirRequests);
    LOG.info("Dir requests cached: " + dirCacheHits);
    LOG.info("Dir requests cache hit ratio: " + getDirCacheHitRatio() + "%");
  }
}
