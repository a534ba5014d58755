/*
 * Counts reflective method, field and constructor calls, plus how many of each were reported as
 * cached, and logs the totals with a percentage per kind when PerfTimer asks for a report. The
 * counters are static and change only through the count methods. One instance is registered as a
 * listener during class initialization.
 */
package com.talnolio.javarebel;

public class ReflectionPerfReporter implements ProfileReporter {
    private static final RebelLogger log = RebelLogger.getInstance("Core-Perf");

    static {
      PerfTimer.addListener(new ReflectionPerfReporter());
    }

    private static volatile int methodCalls;
    private static volatile int methodCachedCount;
    private static volatile int fieldCalls;
    private static volatile int fieldCachedCount;
    private static volatile int constructorCalls;
    private static volatile int constructorCachedCount;

    public static void countMethodCall() {
       methodCalls++;
    }

    public static void countMethodCached() {
       methodCachedCount++;
    }

    public static void countFieldCall() {
      fieldCalls++;
    }

    public static void countFieldCached() {
      fieldCachedCount++;
    }

    public static void countConstructorCall() {
      constructorCalls++;
    }

    public static void countConstructorCached() {
      constructorCachedCount++;
    }

    /**
     * Rounds (calls minus cached) over calls to a whole percent; e.g. 200 calls with 50 cached
     * give 150/200 = 0.75, logged as 75. With no calls the float division is NaN, which Math.round
     * turns into 0.
     */
    private static int  methodCachedPercent() {
       return Math.round(((float)(methodCalls-methodCachedCount)/methodCalls)*100);
    }

    /**
     * Same formula and rounding as methodCachedPercent, on the field counters.
     */
    private static int  fieldCachedPercent() {
      return Math.round(((float)(fieldCalls-fieldCachedCount)/fieldCalls)*100);
    }

    /**
     * Same formula and rounding as methodCachedPercent, on the constructor counters.
     */
    private static int  constructorCachedPercent() {
      return Math.round(((float)(constructorCalls-constructorCachedCount)/constructorCalls)*100);
    }

    public void report() {
      log.info("=====================  Reflection   =======================");
      log.info("Method reflection calls: "+methodCalls);
      log.info("Method reflection cached: "+methodCachedPercent()+"%");
      log.info("Field reflection calls: "+fieldCalls);
      log.info("Field reflection cached: "+fieldCachedPercent()+"%");
      log.info("Constructor reflection calls: "+constructorCalls);
      log.info("Constructor reflection cached: "+constructorCachedPercent()+"%");
    }
}
