/*
 * Tracks application size and memory for the daily repository. itemAdded counts each reported
 * reloadable class and stamps the time. updateAppInfo takes a snapshot that raises the day's
 * MAX_MEMORY_USED and RELOADABLE_CLASSES_COUNT fields only when the new value is larger, so both
 * only grow within a day. The owning statistics object is flushed only when one of them changed.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import org.zeroturnaround.javarebel.StatisticsCollector.ItemAddedListener;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

class RepositoryMetricsStatistics$AppSizeStatsListener implements ItemAddedListener
{
  private long reloadableClasses;
  private long reloadableClassesTimestamp;
  private long lastAppSizeSavedTimestamp;
  private long startupTime;
  final RepositoryMetricsStatistics statistics;
  
  RepositoryMetricsStatistics$AppSizeStatsListener(RepositoryMetricsStatistics statistics)
  {
    this.statistics = statistics;
    this.startupTime = Time.currentTimeMillis();
  }
  
  public void itemAdded(String type, String item)
  {
    // Type and item are ignored, so each call counts as one class and repeated items are counted
    // again.
    this.reloadableClasses += 1L;
    this.reloadableClassesTimestamp = Time.currentTimeMillis();
  }
  
  void updateAppInfo()
  {
    long currentTime = Time.currentTimeMillis();
    long currentDayId = StatisticsTime.getCurrentDayId();
    // no snapshot during the first 5 minutes after startup
    if ((this.lastAppSizeSavedTimestamp > 0L) || (this.startupTime + 300000L < currentTime))
    {
      boolean changed = false;
      // Whole megabytes of the JVM's current total heap, truncated; for example, 268435456 bytes
      // gives 256.
      long maxMemoryUsedMb = (int)(Runtime.getRuntime().totalMemory() / 1048576L);
      long oldMemoryUsedMb = this.statistics.repository.getDailyField(currentDayId, DailyFieldId.MAX_MEMORY_USED);
      if (maxMemoryUsedMb > oldMemoryUsedMb)
      {
        this.statistics.repository.setDailyField(currentDayId, DailyFieldId.MAX_MEMORY_USED, maxMemoryUsedMb);
        changed = true;
        RepositoryMetricsStatistics.log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in maxMemoryUsedMb");
      }
      // The class count is stored only when no class was added since the previous snapshot, so it
      // waits until loading has settled. On the first snapshot lastAppSizeSavedTimestamp is still
      // 0, so this test always fails then.
      if (this.reloadableClassesTimestamp < this.lastAppSizeSavedTimestamp)
      {
        long oldReloadableClassesCount = this.statistics.repository.getDailyField(currentDayId, DailyFieldId.RELOADABLE_CLASSES_COUNT);
        if (this.reloadableClasses > oldReloadableClassesCount)
        {
          this.statistics.repository.setDailyField(currentDayId, DailyFieldId.RELOADABLE_CLASSES_COUNT, this.reloadableClasses);
          changed = true;
          RepositoryMetricsStatistics.log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in # of reloadableClasses");
        }
      }
      // Set even when nothing changed, so the next call compares class activity against this
      // snapshot's time.
      this.lastAppSizeSavedTimestamp = currentTime;
      if (changed) {
        this.statistics.flush();
      }
    }
  }
  
  public String getType()
  {
    return "app-size";
  }
}
