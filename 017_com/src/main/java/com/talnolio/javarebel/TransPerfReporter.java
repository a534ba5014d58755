/*
 * Counts lookups and cached lookups and logs the count and cached share on report; one listener is
 * registered during class initialization.
 */
package com.talnolio.javarebel;

public class TransPerfReporter implements ProfileReporter {
    private static final RebelLogger log = RebelLogger.getInstance("Core-Perf");

    static {
      PerfTimer.addListener(new TransPerfReporter());
    }

    private static volatile int lookups;
    private static volatile int lookupsCached;

    public static void countLookup() {
       lookups++;
    }

    public static void countLookupCached() {
       lookupsCached++;
    }

    /**
     * e.g. 40 cached of 160 lookups gives 0.25, logged as 25; with no lookups at all, 0/0 is NaN,
     * which rounds to 0.
     */
    private static int  cachedPercent() {
       return Math.round(((float)lookupsCached/lookups)*100);
    }

    public void report() {
      log.info("=====================  Trans   =======================");
      log.info("Lookups: "+lookups);
      log.info("Lookups cached: "+cachedPercent()+"%");
    }
}
