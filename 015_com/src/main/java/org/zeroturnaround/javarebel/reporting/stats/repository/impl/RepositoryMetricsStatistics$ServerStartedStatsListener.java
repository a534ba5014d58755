/*
 * Measures the time from listener construction to the server-started report and records it as one
 * tracked startup in the day's fields. It also adds that time as a load of the null-keyed
 * ModuleInfo, which DailyImpl.getDevelopmentPattern reads as the restart count. It then flushes.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import org.zeroturnaround.javarebel.StatisticsCollector.ItemAddedListener;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

class RepositoryMetricsStatistics$ServerStartedStatsListener implements ItemAddedListener
{
  private final long startupTime;
  final RepositoryMetricsStatistics statistics;
  
  RepositoryMetricsStatistics$ServerStartedStatsListener(RepositoryMetricsStatistics statistics)
  {
    this.statistics = statistics;
    this.startupTime = Time.currentTimeMillis();
  }
  
  public void itemAdded(String type, String property)
  {
    // Every report is measured from the same construction time, so a second report counts the
    // whole span again.
    long time = Time.currentTimeMillis() - this.startupTime;
    long dayID = StatisticsTime.getCurrentDayId();
    
    this.statistics.repository.incrementDailyField(dayID, DailyFieldId.TRACKED_STARTUP_COUNT, 1L);
    this.statistics.repository.incrementDailyField(dayID, DailyFieldId.TOTAL_STARTUP_TIME, time);
    
    RepositoryMetricsStatistics$ModuleInfo minfo = this.statistics.getModuleInfo(null);
    minfo.addLoadtime(false, time);
    this.statistics.flush();
  }
  
  public String getType()
  {
    return "server";
  }
}
