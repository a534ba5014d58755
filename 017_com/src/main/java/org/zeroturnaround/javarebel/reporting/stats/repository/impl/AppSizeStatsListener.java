/*
 * Counts reloadable-class items as they arrive and, when the owning RepositoryMetricsStatistics
 * polls updateAppInfo, records the day's peak JVM memory and class count in its repository. The
 * first recording waits until five minutes after construction, after which every poll runs, and
 * the repository is committed only when a stored value rose.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

class AppSizeStatsListener implements StatisticsCollector.ItemAddedListener {

  private long startupTime;

  /**
   * Zero until the first pass that clears the five-minute wait; once set, every later pass runs
   * without waiting.
   */
  private long lastAppSizeSavedTimestamp;

  private long reloadableClasses;
  private long reloadableClassesTimestamp;

  final RepositoryMetricsStatistics outer;

  AppSizeStatsListener (RepositoryMetricsStatistics outer) {
    this.outer = outer;
    this.startupTime = System.currentTimeMillis();
  }

  public void itemAdded (String type, String id) {
    // Every item counts, whatever its type or id; the time stamp tells updateAppInfo whether the
    // count is still changing.
    this.reloadableClasses++;
    this.reloadableClassesTimestamp = System.currentTimeMillis();
  }

  public String getType () {
    return "app-size";
  }

  void updateAppInfo() {
    long currentTimestamp = outer.time.getCurrentTimestamp();
    long currentDayId = outer.time.getCurrentDayId();
    // the first save happens only after five minutes since startup
    if (lastAppSizeSavedTimestamp > 0 || startupTime + 5 * 60 * 1000 < currentTimestamp) {
      int maxMemoryUsedMb = (int) (Runtime.getRuntime().totalMemory() / 1048576L); // in Mb
      long oldMaxMemoryUsedMb = outer.repository.getDailyField(currentDayId, DailyFieldId.MAX_MEMORY_USED);

      boolean flush = false;
      if (maxMemoryUsedMb > oldMaxMemoryUsedMb) {
        outer.repository.setDailyField(currentDayId, DailyFieldId.MAX_MEMORY_USED, maxMemoryUsedMb);
        flush = true;
        RepositoryMetricsStatistics.log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in maxMemoryUsedMb");
      }

      // The count is written only when no item arrived since the previous pass, so it is stored
      // once it stops changing; on the first pass lastAppSizeSavedTimestamp is 0, so this branch
      // is skipped.
      if (this.reloadableClassesTimestamp < lastAppSizeSavedTimestamp) {
        long oldReloadableClasses = outer.repository.getDailyField(currentDayId, DailyFieldId.RELOADABLE_CLASSES_COUNT);
        if (this.reloadableClasses > oldReloadableClasses) {
          outer.repository.setDailyField(currentDayId, DailyFieldId.RELOADABLE_CLASSES_COUNT, this.reloadableClasses);
          flush = true;
          RepositoryMetricsStatistics.log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in # of reloadableClasses");
        }
      }

      // Updated on every pass, even when nothing was written.
      this.lastAppSizeSavedTimestamp = currentTimestamp;

      if (flush) {
        outer.flush();
      }
    }
  }

}
