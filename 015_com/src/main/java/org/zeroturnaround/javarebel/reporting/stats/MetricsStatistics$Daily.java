/*
 * Read-only view of one day's metrics: counters by type through getStat, free-form properties, the
 * startup count, a development pattern, and averages of time per deploy and per start, with and
 * without time saved.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Map;

import org.zeroturnaround.javarebel.reporting.LocalDate;

/**
 * Daily statistics object.
 *
 */
public interface MetricsStatistics$Daily {

    int getStat(MetricsStatistics$DailyStatType stat);

    Map<String, String> getProperties();

    LocalDate getDate();

    int getStartupCount();

    String getDevelopmentPattern();

    int getAverageTimeByDeploy();

    int getAverageTimeByStart();

    int getAverageTimeSavedByDeploy();

    int getAverageTimeSavedByStart();
}
