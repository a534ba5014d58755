/*
 * Records a module deploy reported as "flag:millis". It bumps the day's deploy count and total
 * deploy time, and also counts each module's first load toward startup time. It then updates that
 * module's ModuleInfo and flushes.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import org.zeroturnaround.javarebel.StatisticsCollector.ItemAddedListener;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

class RepositoryMetricsStatistics$ModuleDeployStatsListener implements ItemAddedListener
{
  final RepositoryMetricsStatistics statistics;
  
  RepositoryMetricsStatistics$ModuleDeployStatsListener(RepositoryMetricsStatistics statistics)
  {
    this.statistics = statistics;
  }
  
  public void itemAdded(String type, String property)
  {
    // Input without a colon fails at values[1], and a non-numeric time throws
    // NumberFormatException; a zero or negative time is raised to 1 ms.
    String[] values = property.split(":");
    long timeMs = Long.parseLong(values[1]);
    timeMs = Math.max(timeMs, 1L);
    
    long dayID = StatisticsTime.getCurrentDayId();
    
    this.statistics.repository.incrementDailyField(dayID, DailyFieldId.DEPLOY_COUNT, 1L);
    this.statistics.repository.incrementDailyField(dayID, DailyFieldId.TOTAL_DEPLOY_TIME, timeMs);
    
    RepositoryMetricsStatistics$ModuleInfo minfo = this.statistics.getModuleInfo(type.replace(':', '_'));
    // Checked before addLoadtime increments loadCount, so only a module's first load since its
    // entry was created adds to startup time.
    if (minfo.loadCount == 0) {
      this.statistics.repository.incrementDailyField(dayID, DailyFieldId.TOTAL_STARTUP_TIME, timeMs);
    }
    minfo.addLoadtime("true".equals(values[0]), timeMs);
    this.statistics.flush();
  }
  
  public String getType()
  {
    return "module";
  }
}
