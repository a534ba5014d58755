/*
 * Read-only view of one day's statistics: its date, a per-type stat lookup, a property map,
 * startup count, development pattern and average times.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Map;

public interface MetricsStatistics$Daily {

  int getStat(MetricsStatistics$DailyStatType type);

  Map getProperties();

  String getDate();

  int getStartupCount();

  String getDevelopmentPattern();

  int getAverageTimeByDeploy();

  int getAverageTimeByStart();

  int getAverageTimeSavedByDeploy();

  int getAverageTimeSavedByStart();
}
