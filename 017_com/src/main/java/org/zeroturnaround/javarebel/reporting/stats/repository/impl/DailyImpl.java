/*
 * Presents one stored day as a read-only Daily view whose getters read that day's fields from the
 * owner's repository on each call, so the view reflects later writes. Averages divide stored
 * totals by counts and round up to whole seconds, while the development pattern compares in-memory
 * module load counts.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.DailyStatType;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

class DailyImpl implements Daily {

  private final long dayId;

  final RepositoryMetricsStatistics outer;

  DailyImpl (RepositoryMetricsStatistics outer, long dayId) {
    this.outer = outer;
    this.dayId = dayId;
  }

  /**
   * A null statType matches no branch and reaches the exception, as does any unlisted constant.
   */
  public int getStat (DailyStatType statType) {
    if (statType == DailyStatType.STARTUP) {
      return getStat(DailyFieldId.STARTUP_COUNT);
    } else if (statType == DailyStatType.RELOAD) {
      return getStat(DailyFieldId.RELOAD_COUNT);
    } else if (statType == DailyStatType.RELOADABLE_CLASSES) {
      return getStat(DailyFieldId.RELOADABLE_CLASSES_COUNT);
    } else if (statType == DailyStatType.MAX_HEAP_SIZE) {
      return getStat(DailyFieldId.MAX_HEAP_SIZE);
    } else if (statType == DailyStatType.MAX_MEMORY_USED) {
      return getStat(DailyFieldId.MAX_MEMORY_USED);
    } else if (statType == DailyStatType.LEGACY_STARTUP) {
      return 0;
    } else {
      throw new RuntimeException("Unknown DailyStatType constant: "+statType);
    }
  }

  private int getStat(DailyFieldId fieldId) {
    // Fields are stored as long and narrowed to int; 0 is passed as the fallback.
    return (int) outer.repository.getDailyField(this.dayId, fieldId, 0L);
  }

  public Map getProperties () {
    return outer.repository.getDailyProperties(this.dayId);
  }

  public String getDate () {
    return outer.getDateFormat().format(new Date(outer.time.getUTCTimeFromDayId(this.dayId)));
  }

  public int getStartupCount () {
    return getStat(DailyFieldId.STARTUP_COUNT);
  }

  /**
   * Uses the owner's in-memory module counts, not this day's data, so every Daily returns the same
   * answer. Example: a restart entry with loadCount 2 and a busiest module with 5 give
   * "redeploying"; a tie, including an empty map, gives "restarting".
   */
  public String getDevelopmentPattern () {
    int restartCount = 0;
    int maxReloadCount = 0;
    for (Iterator iterator = outer.moduleInfos.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();
      if (entry.getKey() == null) { // server restart info
        restartCount = ((ModuleInfo) entry.getValue()).loadCount;
      } else {
        // looking for the highest module load count
        if (((ModuleInfo) entry.getValue()).loadCount > maxReloadCount) {
          maxReloadCount = ((ModuleInfo) entry.getValue()).loadCount;
        }
      }
    }

    if (restartCount >= maxReloadCount) {
      return "restarting";
    } else {
      return "redeploying";
    }
  }

  public int getAverageTimeByDeploy () {
    return getAverageCeilValueInSeconds(getStat(DailyFieldId.TOTAL_DEPLOY_TIME), getStat(DailyFieldId.DEPLOY_COUNT));
  }

  public int getAverageTimeByStart () {
    return getAverageCeilValueInSeconds(getStat(DailyFieldId.TOTAL_STARTUP_TIME), getStat(DailyFieldId.TRACKED_STARTUP_COUNT));
  }

  /**
   * Example: 2500 ms over 2 starts is 1.25 s, rounded up to 2; a zero count returns 0 instead of
   * dividing.
   */
  private int getAverageCeilValueInSeconds (long totalTime, int trackedCount) {
    if (trackedCount == 0) return 0;
    return (int) Math.ceil((double)totalTime / trackedCount / 1000.0D);
  }

  public int getAverageTimeSavedByDeploy () {
    // Average deploy seconds multiplied by the day's reload count.
    return getAverageTimeByDeploy() * getStat(DailyFieldId.RELOAD_COUNT);
  }

  public int getAverageTimeSavedByStart () {
    return getAverageTimeByStart() * getStat(DailyFieldId.RELOAD_COUNT);
  }
}
