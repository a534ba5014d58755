/*
 * Represents a day with no stored record. Every counter and average is 0 and properties are empty,
 * while the date is still derived from the day id in the same way as DailyImpl.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.DailyStatType;

public class RepositoryMetricsStatistics$EmptyDailyImpl implements Daily
{
  private final long dayId;
  
  public RepositoryMetricsStatistics$EmptyDailyImpl(long entryId)
  {
    this.dayId = entryId;
  }
  
  public int getStat(DailyStatType type)
  {
    return 0;
  }
  
  public Map<String, String> getProperties()
  {
    return Collections.emptyMap();
  }
  
  public LocalDate getDate()
  {
    return LocalDate.from(StatisticsTime.getUTCTimeFromDayId(this.dayId));
  }
  
  public int getStartupCount()
  {
    return 0;
  }
  
  public String getDevelopmentPattern()
  {
    // Matches DailyImpl's result when no module has loads, since its tie case also returns
    // "restarting".
    return "restarting";
  }
  
  public int getAverageTimeByDeploy()
  {
    return 0;
  }
  
  public int getAverageTimeByStart()
  {
    return 0;
  }
  
  public int getAverageTimeSavedByDeploy()
  {
    return 0;
  }
  
  public int getAverageTimeSavedByStart()
  {
    return 0;
  }
}
