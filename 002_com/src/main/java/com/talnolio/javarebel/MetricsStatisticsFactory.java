/*
 * Returns the single MetricsStatistics instance that MetricsStatisticsHolder builds once.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class MetricsStatisticsFactory {

  public static MetricsStatistics getStatistics() {
    return MetricsStatisticsHolder.INSTANCE;
  }
}
