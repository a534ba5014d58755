/*
 * Exposes one day's stored statistics as a Daily view. Counters are read from the shared
 * repository by day id, with 0 for absent fields, and narrowed to int. Averages divide stored
 * millisecond totals by stored counts and round up to whole seconds. The time-saved figures
 * multiply those averages by the day's reload count. The development pattern comes from the owning
 * object's module map, not from the day's fields.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.DailyStatType;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

class RepositoryMetricsStatistics$DailyImpl implements Daily
{
  private final long dayId;
  final RepositoryMetricsStatistics statistics;
  
  RepositoryMetricsStatistics$DailyImpl(RepositoryMetricsStatistics statistics, long entryId)
  {
    this.statistics = statistics;
    this.dayId = entryId;
  }
  
  public int getStat(DailyStatType type)
  {
    if (type == DailyStatType.STARTUP) {
      return getStat(DailyFieldId.STARTUP_COUNT);
    }
    if (type == DailyStatType.RELOAD) {
      return getStat(DailyFieldId.RELOAD_COUNT);
    }
    if (type == DailyStatType.RELOADABLE_CLASSES) {
      return getStat(DailyFieldId.RELOADABLE_CLASSES_COUNT);
    }
    if (type == DailyStatType.MAX_HEAP_SIZE) {
      return getStat(DailyFieldId.MAX_HEAP_SIZE);
    }
    if (type == DailyStatType.MAX_MEMORY_USED) {
      return getStat(DailyFieldId.MAX_MEMORY_USED);
    }
    // Reached for any constant not handled above, and also for a null type.
    throw new RuntimeException("Unknown DailyStatType constant: " + type);
  }
  
  private int getStat(DailyFieldId field)
  {
    // A missing field reads as 0 through the default; a stored value above Integer.MAX_VALUE wraps
    // when cast.
    return (int)this.statistics.repository.getDailyField(this.dayId, field, 0L);
  }
  
  public Map<String, String> getProperties()
  {
    return this.statistics.repository.getDailyProperties(this.dayId);
  }
  
  public LocalDate getDate()
  {
    return LocalDate.from(StatisticsTime.getUTCTimeFromDayId(this.dayId));
  }
  
  public int getStartupCount()
  {
    return getStat(DailyFieldId.STARTUP_COUNT);
  }
  
  public String getDevelopmentPattern()
  {
    int restartReloadCount = 0;
    int maxReloadCount = 0;
    // The null key holds the server-start entry and the other keys are module names. A tie,
    // including an empty map where both counts stay 0, yields "restarting".
    for (Map.Entry<String, RepositoryMetricsStatistics$ModuleInfo> en : this.statistics.moduleInfos.entrySet()) {
      if (en.getKey() == null) {
        restartReloadCount = en.getValue().loadCount;
      } else if (en.getValue().loadCount > maxReloadCount) {
        maxReloadCount = en.getValue().loadCount;
      }
    }
    return restartReloadCount >= maxReloadCount ? "restarting" : "redeploying";
  }
  
  public int getAverageTimeByDeploy()
  {
    return getAverageCeilValueInSeconds(getStat(DailyFieldId.TOTAL_DEPLOY_TIME), getStat(DailyFieldId.DEPLOY_COUNT));
  }
  
  public int getAverageTimeByStart()
  {
    return getAverageCeilValueInSeconds(getStat(DailyFieldId.TOTAL_STARTUP_TIME), getStat(DailyFieldId.TRACKED_STARTUP_COUNT));
  }
  
  private int getAverageCeilValueInSeconds(long value, int count)
  {
    if (count == 0) {
      return 0;
    }
    // For example, 2500 ms over 2 deploys is 1.25 s, rounded up to 2; a zero count returns 0
    // before any division.
    return (int)Math.ceil((double) value / count / 1000.0D);
  }
  
  public int getAverageTimeSavedByDeploy()
  {
    // For example, a 2 s average with 10 reloads gives 20.
    return getAverageTimeByDeploy() * getStat(DailyFieldId.RELOAD_COUNT);
  }
  
  public int getAverageTimeSavedByStart()
  {
    return getAverageTimeByStart() * getStat(DailyFieldId.RELOAD_COUNT);
  }
}
