/*
 * Groups usage events by calendar day: each timestamp is formatted as a yyyy-MM-dd key in the
 * configured time zone. The key selects or creates a DailyStats$DailyInfo kept in a TreeMap, so
 * key order is date order. The register methods route properties, module load times, per-module
 * reloads, startups and daily stat values to the day of their stamp. Reloads tagged LASTSEEN first
 * look back through up to seven days of startup events to pick a type. The getDailyStatsSince
 * methods return ranges of days for reporting, and after construction the map, formatter and
 * earliest-day marker are touched only in synchronized methods.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.vo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

public final class DailyStats {
  public static final String DATE_FORMAT = "yyyy-MM-dd";
  private final SortedMap stats = new TreeMap();
  /**
   * SimpleDateFormat keeps mutable state, which is why getKey is synchronized.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
  /**
   * Midnight of the earliest day created so far; it stays Long.MAX_VALUE until a day exists, so
   * findLastSeenType returns UNKNOWN for any stamp below it.
   */
  private long minKnowStatTime = Long.MAX_VALUE;
  
  public DailyStats() {
    this(TimeZone.getDefault());
  }
  
  /**
   * Package-level so another time zone can decide where day boundaries fall; the public
   * constructor passes the default zone.
   */
  DailyStats(TimeZone tz) {
    sdf.setTimeZone(tz);
  }
  
  private synchronized String getKey(long stamp) {
    return sdf.format(vo.a(stamp));
  }
  
  private synchronized DailyStats$DailyInfo getOrCreateInfo(long stamp) {
    final String key = getKey(stamp);
    DailyStats$DailyInfo info = (DailyStats$DailyInfo)stats.get(key);
    if (info == null) {
      // Only lowers the marker, and only when a new day is created; the stamp is cut back to
      // 00:00:00.000 of its day as Calendar.getInstance sees it.
      if (stamp < minKnowStatTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(stamp);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        minKnowStatTime = c.getTimeInMillis();
      }

      // The info keeps the same key string, which getDailyStatsSince compares against datePrevDay.
      info = new DailyStats$DailyInfo(key);
      stats.put(key, info);
    }
    return info;
  }
  

  synchronized void registerProperty(long stamp, String key, String value) {
    getOrCreateInfo(stamp).addProperty(key, value);
  }
  
  synchronized void registerRunning(long stamp, String module, boolean rebelXml, long time) {
    DailyStats$DailyInfo$ModuleInfo mi = getOrCreateInfo(stamp).getModuleInfo(module);
    mi.addLoadtime(rebelXml, time);
  }
  
  synchronized void registerReload(long stamp, String[] modules) {
    // NB! affects daily stats only
    DailyStats$DailyInfo info = getOrCreateInfo(stamp);
    for (String module : modules) {
      info.getModuleInfo(module).addReload();
    }
  }
  

  synchronized void registerStartup(long stamp, DailyStats$StatsType given) {
    // UNKNOWN and LASTSEEN startups are dropped: nothing is counted and no day is created.
    if (given == DailyStats$StatsType.LEGACY || given == DailyStats$StatsType.CURRENT) {
      final DailyStats$DailyInfo info = getOrCreateInfo(stamp);
      info.incrementStat(given == DailyStats$StatsType.CURRENT ? MetricsStatistics$DailyStatType.STARTUP : MetricsStatistics$DailyStatType.LEGACY_STARTUP);
      // Also recorded as a startup event so later LASTSEEN reloads can be attributed to this type.
      DailyStats$DailyInfo._access$200(info, stamp, given);
    }
  }

  synchronized boolean registerStat(long stamp, MetricsStatistics$DailyStatType key, int value) {
    return getOrCreateInfo(stamp).setDailyStat(key, value);
  }
  
  
  private synchronized DailyStats$StatsType findLastSeenType(long stamp) {
    // The stamp falls before the earliest day ever created, so there is nothing to look back on.
    if (stamp < minKnowStatTime) {
      return DailyStats$StatsType.UNKNOWN;
    }
    
    for (int i=0; i < 7; i++) {
      // for each last 7 days check whether we got any information what was reported latest at the time of X startup
      String key = getKey(stamp);
      DailyStats$DailyInfo info = (DailyStats$DailyInfo)stats.get(key);
      if (info != null) {
        return DailyStats$DailyInfo._access$300(info, stamp);
      }
      // Steps back a whole day but keeps the time of day, so the last pass checks six days before
      // the stamp, and the startup search on an earlier day uses that shifted stamp.
      stamp -= 24*3600*1000L; //dec one day
    }
    return DailyStats$StatsType.UNKNOWN;
  }
  
  
  synchronized void registerReload(long stamp, DailyStats$StatsType given) {
    if (given == DailyStats$StatsType.LASTSEEN) {
      // resolve to the type of the latest known startup
      given = findLastSeenType(stamp);
    }
    // A type still UNKNOWN after resolving counts nothing; CURRENT adds to RELOAD and LEGACY to
    // LEGACY_RELOAD.
    if (given == DailyStats$StatsType.LEGACY || given == DailyStats$StatsType.CURRENT) {
      final DailyStats$DailyInfo info = getOrCreateInfo(stamp);
      info.incrementStat(given == DailyStats$StatsType.CURRENT ? MetricsStatistics$DailyStatType.RELOAD : MetricsStatistics$DailyStatType.LEGACY_RELOAD);
    }
  }
  
  public DailyStats$DailyInfo getForToday() {
    return getOrCreateInfo(System.currentTimeMillis());
  }

  public List getDailyStatsSince(String datePrevDay, long stamp) {
    final String dateOfnLastYReport = getKey(stamp);
    return getDailyStatsSince(datePrevDay, dateOfnLastYReport);
  }
  
  public List getDailyStatsSince(String datePrevDay) {
    final String today = getKey(System.currentTimeMillis());
    return getDailyStatsSince(datePrevDay, today);
  }
  
  /**
   * Keys are compared as strings, which matches date order for the fixed-width format.
   */
  public synchronized List getDailyStatsSince(String datePrevDay, String today) {
    if ("TODAY".equals(datePrevDay)) {
      // TODAY returns today and any later days.
      return new ArrayList(stats.tailMap(today).values());
    }

    // Null or empty returns every day strictly before today, leaving today itself out.
    if (datePrevDay == null || datePrevDay.length() == 0) {
      // first report
      return new ArrayList(stats.headMap(today).values());
    }
    
    // A previous report date later than today yields nothing.
    if (datePrevDay.compareTo(today) > 0) {
      return Collections.EMPTY_LIST;
    }

    // subMap includes datePrevDay and excludes today: with days A, B and C, today C and
    // datePrevDay A, it holds A and B, and the next step drops A.
    List result = new ArrayList(stats.subMap(datePrevDay, today).values());
    // check do we have to remove first
    if (!result.isEmpty() && datePrevDay.equals(((MetricsStatistics$Daily)result.get(0)).getDate())) {
      int size = result.size();
      // If datePrevDay was the only day in range, nothing new remains.
      if (size == 1)
        return Collections.EMPTY_LIST;

      result = result.subList(1, size);
    }
    return result;

  }
}
