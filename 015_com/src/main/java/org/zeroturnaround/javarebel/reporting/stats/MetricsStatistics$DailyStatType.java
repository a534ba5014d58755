/*
 * Typesafe enumeration of the five daily counters read through getStat. The constructor is
 * private, so these constants are the only instances and can be compared by identity. toString
 * returns the name given to each constant.
 */
package org.zeroturnaround.javarebel.reporting.stats;

public final class MetricsStatistics$DailyStatType {
    public static final MetricsStatistics$DailyStatType STARTUP = new MetricsStatistics$DailyStatType("STARTUP");
    public static final MetricsStatistics$DailyStatType RELOAD = new MetricsStatistics$DailyStatType("RELOAD");
    public static final MetricsStatistics$DailyStatType RELOADABLE_CLASSES = new MetricsStatistics$DailyStatType("RELOADABLE_CLASSES");
    public static final MetricsStatistics$DailyStatType MAX_HEAP_SIZE = new MetricsStatistics$DailyStatType("MAX_HEAP_SIZE");
    public static final MetricsStatistics$DailyStatType MAX_MEMORY_USED = new MetricsStatistics$DailyStatType("MAX_MEMORY_USED");

    private final String name;

    private MetricsStatistics$DailyStatType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
