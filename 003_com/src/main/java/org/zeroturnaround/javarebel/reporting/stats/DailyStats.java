/*
 * Keeps usage statistics bucketed by UTC calendar day: each register method turns its timestamp
 * into a yyyy-MM-dd key, creates that day's record on first use and updates it. Startups and
 * reloads are counted by kind, and a reload marked LASTSEEN takes its kind from the most recent
 * day in the past week. getDailyStatsSince returns day records in date order for a chosen range.
 * Every method locks this instance, which also guards the shared date formatter.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.tO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.MetricsStatistics$Daily;
import org.zeroturnaround.javarebel.MetricsStatistics$DailyStatType;

public final class DailyStats {

  /**
   * Key strings sort lexically in date order, which the range views in getDailyStatsSince rely on.
   */
  private final SortedMap stats = new TreeMap();
  /**
   * SimpleDateFormat keeps mutable state, so it is used only inside synchronized methods.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

  public DailyStats() {
    // Day keys follow UTC midnight, not the local time zone.
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private synchronized String getKey(long timestamp) {
    return sdf.format(tO.a(timestamp));
  }

  private synchronized DailyStats$DailyInfo getOrCreateInfo(long timestamp) {
    String key = getKey(timestamp);
    DailyStats$DailyInfo result = (DailyStats$DailyInfo)stats.get(key);
    if (result == null) {
      stats.put(key, result = new DailyStats$DailyInfo(key));
    }
    return result;
  }

  synchronized void registerProperty(long timestamp, String key, String value) {
    getOrCreateInfo(timestamp).addProperty(key, value);
  }

  /**
   * A null module records an application-level load, which DailyInfo treats as a restart.
   */
  synchronized void registerRunning(long timestamp, String module, boolean withRebelXml, long loadTime) {
    getOrCreateInfo(timestamp).getModuleInfo(module).addLoadtime(withRebelXml, loadTime);
  }

  synchronized void registerReload(long timestamp, String[] affectedModules) {
    DailyStats$DailyInfo info = getOrCreateInfo(timestamp);
    // Each listed module gets one reload; a module named twice is counted twice.
    for (String module : affectedModules) {
      info.getModuleInfo(module).addReload();
    }
  }

  synchronized void registerStartup(long timestamp, DailyStats$StatsType isGriffin) {
    // UNKNOWN and LASTSEEN startups are dropped and create no day record.
    if (isGriffin == DailyStats$StatsType.LEGACY || isGriffin == DailyStats$StatsType.CURRENT) {
      DailyStats$DailyInfo info = getOrCreateInfo(timestamp);
      info.incrementStat(isGriffin == DailyStats$StatsType.CURRENT
        ? MetricsStatistics$DailyStatType.STARTUP
        : MetricsStatistics$DailyStatType.LEGACY_STARTUP);
      info.setLastSeen(isGriffin);
    }
  }

  synchronized boolean registerStat(long timestamp, MetricsStatistics$DailyStatType statType, int value) {
    DailyStats$DailyInfo info = getOrCreateInfo(timestamp);
    return info.setDailyStat(statType, value);
  }

  // looks back up to seven days for the last recorded stats type
  private synchronized DailyStats$StatsType findLastSeenType(long timestamp) {
    // Checks the given day and six earlier ones, stepping back 86,400,000 ms; the first existing
    // record wins even if its lastSeen is null, in which case the reload is not counted.
    long previousDay = timestamp;
    for (int i = 0; i < 7; i++) {
      String date = getKey(previousDay);
      DailyStats$DailyInfo ii = (DailyStats$DailyInfo)stats.get(date);
      if (ii != null) {
        return ii.getLastSeen();
      }
      previousDay -= 24 * 60 * 60 * 1000;
    }
    return DailyStats$StatsType.UNKNOWN;
  }

  synchronized void registerReload(long timestamp, DailyStats$StatsType isGriffin) {
    // A LASTSEEN reload that resolves to UNKNOWN or null is dropped; a resolved kind is counted
    // and also becomes this day's lastSeen.
    if (isGriffin == DailyStats$StatsType.LASTSEEN) {
      isGriffin = findLastSeenType(timestamp);
    }
    if (isGriffin == DailyStats$StatsType.LEGACY || isGriffin == DailyStats$StatsType.CURRENT) {
      DailyStats$DailyInfo ss = getOrCreateInfo(timestamp);
      ss.incrementStat(isGriffin == DailyStats$StatsType.CURRENT
        ? MetricsStatistics$DailyStatType.RELOAD
        : MetricsStatistics$DailyStatType.LEGACY_RELOAD);
      ss.setLastSeen(isGriffin);
    }
  }

  public synchronized List getDailyStatsSince(String sinceDate) {
    long timestamp = System.currentTimeMillis();
    String key = getKey(timestamp);
    // Today and any later days.
    if ("TODAY".equals(sinceDate)) {
      return new ArrayList(stats.tailMap(key).values());
    }
    // No date given: all days strictly before today.
    if (sinceDate == null || sinceDate.length() == 0) {
      return new ArrayList(stats.headMap(key).values());
    }
    // A start date after today yields an empty list.
    if (sinceDate.compareTo(key) > 0) {
      return Collections.EMPTY_LIST;
    } else {
      // subMap stops before today's key, so today is never included here.
      List rv = new ArrayList(stats.subMap(sinceDate, key).values());
      if (!rv.isEmpty() && sinceDate.equals(((MetricsStatistics$Daily)rv.get(0)).getDate())) {
        // subMap() includes its start key, so drop the entry for sinceDate itself
        int si = rv.size();
        // When only sinceDate's own record is present, nothing remains.
        if (si == 1) {
          return Collections.EMPTY_LIST;
        }
        rv = rv.subList(1, si);
      }
      return rv;
    }
  }

}
