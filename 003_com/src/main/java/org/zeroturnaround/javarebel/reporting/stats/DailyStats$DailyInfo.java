/*
 * Holds one UTC day's usage record: counters keyed by MetricsStatistics$DailyStatType, string
 * properties, the kind of the last counted startup or reload, and per-module load and reload
 * totals. DailyStats creates one per date and feeds it, and StatsMessage reads it back through the
 * MetricsStatistics$Daily methods to derive averages and a development pattern. Most accessors
 * lock the instance, so counters and module totals are read and updated under one lock.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.tN;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.MetricsStatistics$Daily;
import org.zeroturnaround.javarebel.MetricsStatistics$DailyStatType;

final class DailyStats$DailyInfo implements MetricsStatistics$Daily {

  private final String date;
  /**
   * Missing entries read as 0 through getStat.
   */
  private Map stats = new HashMap();
  private DailyStats$StatsType lastSeen;
  private Map properties = new HashMap();
  /**
   * Keyed by module name; the null key holds application-level loads, which count as restarts in
   * getDevelopmentPattern and feed getAverageTimeByStart.
   */
  private Map moduleInfos = new HashMap();

  DailyStats$DailyInfo(String date) {
    this.date = date;
  }

  /**
   * Creates the entry on first use, so callers never get null.
   */
  synchronized DailyStats$DailyInfo$ModuleInfo getModuleInfo(String module) {
    DailyStats$DailyInfo$ModuleInfo rv = (DailyStats$DailyInfo$ModuleInfo)moduleInfos.get(module);
    if (rv == null) {
      moduleInfos.put(module, rv = new DailyStats$DailyInfo$ModuleInfo());
    }
    return rv;
  }

  public synchronized int getStat(MetricsStatistics$DailyStatType stat) {
    Integer value = (Integer)stats.get(stat);
    return value == null ? 0 : value.intValue();
  }

  public Map getPluginInfo() {
    return getProperties();
  }

  public Map getProperties() {
    // Read-only view backed by the live map, so later addProperty calls show through it.
    return Collections.unmodifiableMap(properties);
  }

  public synchronized void addProperty(String name, String value) {
    properties.put(name, value);
  }

  synchronized void incrementStat(MetricsStatistics$DailyStatType stat) {
    stats.put(stat, tN.a(getStat(stat) + 1));
  }

  /**
   * Keeps the largest value seen: with 5 stored, 3 returns false and leaves 5, while 8 stores 8
   * and returns true.
   */
  synchronized boolean setDailyStat(MetricsStatistics$DailyStatType stat, int value) {
    Integer current = (Integer)stats.get(stat);
    if (current == null || current.intValue() < value) {
      stats.put(stat, tN.a(value));
      return true;
    }
    return false;
  }

  public String getDate() {
    return date;
  }

  public void setLastSeen(DailyStats$StatsType lastSeen) {
    this.lastSeen = lastSeen;
  }

  public DailyStats$StatsType getLastSeen() {
    return lastSeen;
  }

  public synchronized int getAverageTimeByDeploy() {
    long loadTime = 0;
    long loadCount = 0;
    for (Iterator it = moduleInfos.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry me = (Map.Entry)it.next();
      // Pools only named modules whose latest load had the rebel XML flag set; 300 ms over 2 loads
      // plus 100 ms over 1 gives 400/3 = 133.
      if (me.getKey() != null && ((DailyStats$DailyInfo$ModuleInfo)me.getValue()).hasRebelXml) {
        loadTime += ((DailyStats$DailyInfo$ModuleInfo)me.getValue()).loadTime;
        loadCount += ((DailyStats$DailyInfo$ModuleInfo)me.getValue()).loadCount;
      }
    }
    return loadCount == 0 ? 0 : (int)(loadTime / loadCount);
  }

  public synchronized int getAverageTimeByStart() {
    DailyStats$DailyInfo$ModuleInfo mi = (DailyStats$DailyInfo$ModuleInfo)moduleInfos.get(null);
    return mi == null ? 0 : mi.getAvarageLoadTime();
  }

  public synchronized int getAverageTimeSavedByStart() {
    // Start average times the day's reloads of both kinds: 40 ms with 3 current and 2 legacy
    // reloads gives 200.
    return getAverageTimeByStart() * (getStat(MetricsStatistics$DailyStatType.RELOAD) + getStat(MetricsStatistics$DailyStatType.LEGACY_RELOAD));
  }

  public synchronized int getAverageTimeSavedByDeploy() {
    long rv = 0;
    for (Iterator it = moduleInfos.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry me = (Map.Entry)it.next();
      // Each named, reloaded module adds reloadCount times its own average load time; the null-key
      // entry is excluded.
      if (((DailyStats$DailyInfo$ModuleInfo)me.getValue()).reloadCount > 0 && me.getKey() != null) {
        rv += ((DailyStats$DailyInfo$ModuleInfo)me.getValue()).reloadCount * ((DailyStats$DailyInfo$ModuleInfo)me.getValue()).getAvarageLoadTime();
      }
    }
    return (int)rv;
  }

  public synchronized String getDevelopmentPattern() {
    int restarts = 0;
    int deploys = 0;
    for (Iterator it = moduleInfos.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry me = (Map.Entry)it.next();
      // Restarts are the null-key load count, deploys the largest single module's load count; a
      // tie, including zero and zero, reports "restarting".
      if (me.getKey() == null) {
        restarts = ((DailyStats$DailyInfo$ModuleInfo)me.getValue()).loadCount;
      } else if (((DailyStats$DailyInfo$ModuleInfo)me.getValue()).loadCount > deploys) {
        deploys = ((DailyStats$DailyInfo$ModuleInfo)me.getValue()).loadCount;
      }
    }
    return restarts >= deploys ? "restarting" : "redeploying";
  }

}
