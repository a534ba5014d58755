/*
 * Collects the statistics of one calendar day: counters per stat type, string properties, a list
 * of startup events and per-module load and reload figures, with the null module name used as an
 * entry of its own. DailyStats creates one instance per day key. It feeds the instance through the
 * package-level mutators and the two static _access methods. The public getters turn the collected
 * figures into averages, time-saved estimates and a development pattern. The counters, module map
 * and derived getters synchronize on the instance.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.vn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class DailyStats$DailyInfo implements MetricsStatistics$Daily {
  private final String date;
  /**
   * Values are read back by getStat as Integer, and a missing key counts as 0.
   */
  private Map stats = new HashMap(); // DailyStatType=>Integer
  /**
   * Kept in insertion order; getLastStartupBefore stops at the first event later than its stamp,
   * so it expects events appended in time order.
   */
  private List startups = new ArrayList(); // List<StartupEvent>
  private Map properties = new HashMap();
  
  private Map moduleInfos = new HashMap(); // MI name=>object
  DailyStats$DailyInfo(String date) {
    this.date = date;
  }
  
  /**
   * Creates and stores an empty entry on first request, so any module name, null included, yields
   * a non-null object that later calls share.
   */
  synchronized DailyStats$DailyInfo$ModuleInfo getModuleInfo(String module) {
    DailyStats$DailyInfo$ModuleInfo mi = (DailyStats$DailyInfo$ModuleInfo)moduleInfos.get(module);
    if (mi == null) {
      mi = new DailyStats$DailyInfo$ModuleInfo();
      moduleInfos.put(module, mi);
    }
    return mi;
  }
  
  public synchronized int getStat(MetricsStatistics$DailyStatType type) {
    Integer v = (Integer)stats.get(type);
    return v == null ? 0 : v.intValue();
  }
  
  public Map getPluginInfo() {
    return getProperties();
  }
  
  public Map getProperties() {
    return Collections.unmodifiableMap(properties);
  }
  
  public synchronized void addProperty(String key, String value) {
    properties.put(key, value);
  }

  /**
   * Builds on getStat, so an absent counter starts from 0 and the first call stores the result of
   * vn.a for 1.
   */
  synchronized void incrementStat(MetricsStatistics$DailyStatType type) {
    stats.put(type, vn.a(getStat(type)+1));
  }
  
  /**
   * Keeps the largest value reported for the type: it stores and returns true only when there is
   * no value yet or the new one is strictly greater, so reporting 5 over 5 or over 7 returns false
   * and leaves the value.
   */
  synchronized boolean setDailyStat(MetricsStatistics$DailyStatType type, int value) {
    Integer existingValue = (Integer)stats.get(type);
    if (existingValue == null || existingValue.intValue() < value) {
      stats.put(type, vn.a(value));
      return true;
    }
    return false;
  }
  
  public String getDate() { return date; }

  private void addStartupEvent(long stamp, DailyStats$StatsType type) {
    startups.add(new DailyStats$StartupEvent(type, stamp, null));
  }

  private DailyStats$StatsType getProbableStartupCoreTypeFor(long stamp) {
    return getLastStartupBefore(stamp);
  }

  /**
   * Walks the events in list order and remembers the value _access$100 gives for each until an
   * event starts after the stamp; with events at 100 and 200, a stamp of 150 yields the first
   * event's value and a stamp of 50 yields UNKNOWN.
   */
  private DailyStats$StatsType getLastStartupBefore(long stamp) {
    DailyStats$StatsType result = DailyStats$StatsType.UNKNOWN;
    for (Iterator it = startups.iterator(); it.hasNext();) {
      final DailyStats$StartupEvent event = (DailyStats$StartupEvent)it.next();
      if (event.getStartup() > stamp)
        return result;
      result = DailyStats$StartupEvent._access$100(event);
    }
    return result;
  }

  public int getStartupCount() {
    return startups.size();
  }

  /**
   * Pools load time and count of named modules flagged hasRebelXml before dividing, so modules
   * with more loads weigh more: 300 over 2 loads plus 100 over 1 load give 400 / 3 = 133 after
   * integer division, and the null-named entry is left out.
   */
  public synchronized int getAverageTimeByDeploy() {
    long totalLoadTime = 0;
    long totalLoadCount = 0;
    
    for (Iterator i = this.moduleInfos.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      if (entry.getKey() != null && ((DailyStats$DailyInfo$ModuleInfo)entry.getValue()).hasRebelXml) {
        totalLoadTime += ((DailyStats$DailyInfo$ModuleInfo)entry.getValue()).loadTime;
        totalLoadCount += ((DailyStats$DailyInfo$ModuleInfo)entry.getValue()).loadCount;
      }

    }
    // No qualifying loads returns 0 instead of dividing by zero.
    if (totalLoadCount == 0)
      return 0;


    return (int)(totalLoadTime / totalLoadCount);
  }

  public synchronized int getAverageTimeByStart() {
    // Uses only the entry stored under a null module name, which registerRunning creates when
    // called with a null module.
    DailyStats$DailyInfo$ModuleInfo info = (DailyStats$DailyInfo$ModuleInfo)moduleInfos.get(null);
    return info != null ? info.getAverageLoadTime() : 0;
  }

  public synchronized int getAverageTimeSavedByStart() {
    // Multiplies that average by the day's combined RELOAD and LEGACY_RELOAD counters.
    return getAverageTimeByStart() * (getStat(MetricsStatistics$DailyStatType.RELOAD) + getStat(MetricsStatistics$DailyStatType.LEGACY_RELOAD));
  }

  public synchronized int getAverageTimeSavedByDeploy() {
    long timeSaved = 0;
    for (Iterator i = this.moduleInfos.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      // Counts only named modules that were reloaded, adding each one's reload count times its own
      // average load time, e.g. 3 reloads at 40 plus 1 at 100 give 220.
      if (((DailyStats$DailyInfo$ModuleInfo)entry.getValue()).reloadCount > 0 && entry.getKey() != null) {
        timeSaved += ((DailyStats$DailyInfo$ModuleInfo)entry.getValue()).reloadCount * ((DailyStats$DailyInfo$ModuleInfo)entry.getValue()).getAverageLoadTime();
      }
    }
    return (int)timeSaved;
  }

  public synchronized String getDevelopmentPattern() {
    int maxLoadCount = 0;
    int mainLoadCount = 0;
    for (Iterator i = this.moduleInfos.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      if (entry.getKey() == null) {
        mainLoadCount = ((DailyStats$DailyInfo$ModuleInfo)entry.getValue()).loadCount;
      }
      else if (((DailyStats$DailyInfo$ModuleInfo)entry.getValue()).loadCount > maxLoadCount) {
        maxLoadCount = ((DailyStats$DailyInfo$ModuleInfo)entry.getValue()).loadCount;
      }
    }
    // Compares the null entry's load count with the highest named module's; ties, including a day
    // with no module data, give restarting.
    return mainLoadCount >= maxLoadCount ? "restarting" : "redeploying";
  }

  // package access to the private startup helpers
  static void _access$200(DailyStats$DailyInfo info, long stamp, DailyStats$StatsType type) {
    info.addStartupEvent(stamp, type);
  }

  static DailyStats$StatsType _access$300(DailyStats$DailyInfo info, long stamp) {
    return info.getProbableStartupCoreTypeFor(stamp);
  }
  
}
