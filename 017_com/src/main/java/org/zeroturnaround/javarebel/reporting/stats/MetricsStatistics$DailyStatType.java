/*
 * A closed set of named constants for the kinds of daily statistic lines. The constructor is
 * private, so the seven static instances are the only ones and can be compared by reference.
 * toString returns the label given at construction.
 */
package org.zeroturnaround.javarebel.reporting.stats;

/**
 * Different daily stat Line types.
 *
 */
public final class MetricsStatistics$DailyStatType {

  public static final MetricsStatistics$DailyStatType STARTUP = new MetricsStatistics$DailyStatType("STARTUP");
  public static final MetricsStatistics$DailyStatType RELOAD = new MetricsStatistics$DailyStatType("RELOAD");
  public static final MetricsStatistics$DailyStatType RELOADABLE_CLASSES = new MetricsStatistics$DailyStatType("RELOADABLE_CLASSES");
  public static final MetricsStatistics$DailyStatType MAX_HEAP_SIZE = new MetricsStatistics$DailyStatType("MAX_HEAP_SIZE");
  public static final MetricsStatistics$DailyStatType MAX_MEMORY_USED = new MetricsStatistics$DailyStatType("MAX_MEMORY_USED");

  public static final MetricsStatistics$DailyStatType LEGACY_STARTUP = new MetricsStatistics$DailyStatType("LEGACY_STARTUP");
  public static final MetricsStatistics$DailyStatType LEGACY_RELOAD = new MetricsStatistics$DailyStatType("LEGACY_RELOAD");

  private final String name;

  /**
   * Private, so no code outside this class can add further kinds; each label matches its field
   * name.
   */
  private MetricsStatistics$DailyStatType(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
