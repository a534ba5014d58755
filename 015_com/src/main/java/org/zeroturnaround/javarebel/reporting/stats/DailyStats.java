/*
 * Aggregates usage statistics into one record per calendar day, keyed by the formatted date string
 * in a sorted map. Each register method maps a timestamp to its day's record, creating it on first
 * use, then updates counters, properties, per-module load and reload figures, or startup events.
 * Reloads marked as last-seen are credited to the type of the most recent startup found within the
 * preceding week. The getDailyStatsSince overloads return slices of the days in key order, and
 * each day derives averages and a development pattern from its module figures.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.reporting.LocalDate;

public final class DailyStats {

  public static final String DATE_FORMAT = "yyyy-MM-dd";
  /**
   * Keys are "yyyy-MM-dd" strings, so the TreeMap's string order matches day order, which the
   * head, tail and sub map slicing below depends on.
   */
  private final SortedMap<String, DailyInfo> stats = new TreeMap<String, DailyInfo>();
  private final SimpleDateFormat sdf;
  /**
   * Midnight of the earliest day ever recorded; findLastSeenType uses it to skip the lookback for
   * timestamps older than any stored data.
   */
  private long minKnowStatTime = Long.MAX_VALUE;

  public DailyStats() {
    this(TimeZone.getDefault());
  }

  DailyStats(TimeZone tz) {
    sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    sdf.setTimeZone(tz);
  }

  /**
   * SimpleDateFormat is not thread-safe, so every format call goes through this synchronized
   * method on the shared instance.
   */
  private synchronized String getKey(long ts) {
    return sdf.format(ts);
  }

  private synchronized DailyInfo getOrCreateInfo(long ts) {
    String key = getKey(ts);
    DailyInfo info = stats.get(key);
    if (info == null) {
      // Only a new day can lower the minimum, so the check runs only when a record is created; the
      // Calendar uses the default time zone to truncate to midnight.
      if (ts < minKnowStatTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        minKnowStatTime = calendar.getTimeInMillis();
      }
      info = new DailyInfo(key);
      stats.put(key, info);
    }
    return info;
  }

  synchronized void registerProperty(long ts, String k, String v) {
    DailyInfo info = getOrCreateInfo(ts);
    info.addProperty(k, v);
  }
  /**
   * A null module name is the whole-server figure that getAverageTimeByStart and
   * getDevelopmentPattern read back; the last call decides the module's rebel.xml flag.
   */
  synchronized void registerRunning(long ts, String p, boolean rebelxml, long duration) {
    DailyInfo info = getOrCreateInfo(ts);
    DailyInfo.ModuleInfo moduleInfo = info.getModuleInfo(p);
    moduleInfo.addLoadtime(rebelxml, duration);
  }

  /**
   * Each named module on that day gets one reload; an empty array still creates the day's record.
   */
  synchronized void registerReload(long ts, String... p) {
    DailyInfo info = getOrCreateInfo(ts);
    for (String key : p) {
      DailyInfo.ModuleInfo moduleInfo = info.getModuleInfo(key);
      moduleInfo.addReload();
    }
  }

  synchronized void registerStartup(long ts, StatsType type) {
    // UNKNOWN and LASTSEEN startups are ignored entirely. Recorded ones also append an event that
    // findLastSeenType consults for later reloads.
    if (type == StatsType.LEGACY || type == StatsType.CURRENT) {
      DailyInfo info = getOrCreateInfo(ts);
      info.incrementStat(type == StatsType.CURRENT ? MetricsStatistics.DailyStatType.STARTUP : MetricsStatistics.DailyStatType.LEGACY_STARTUP);
      info.addStartupEvent(ts, type);
    }
  }

  /**
   * Keeps the larger value: with 3 stored, a count of 5 replaces it and returns true, while 2
   * leaves it and returns false.
   */
  synchronized boolean registerStat(long ts, MetricsStatistics.DailyStatType stat, int count) {
    DailyInfo info = getOrCreateInfo(ts);
    return info.setDailyStat(stat, count);
  }

  private synchronized StatsType findLastSeenType(long ts) {
    if (ts < minKnowStatTime) {
      return StatsType.UNKNOWN;
    }
    // Checks the timestamp's own day and the six before it. The first day that has a record
    // decides, even if it has no startup before ts, in which case the result is UNKNOWN rather
    // than an older day's type.
    for (int i = 0; i < 7; i++) {
      String key = getKey(ts);
      DailyInfo info = stats.get(key);
      if (info != null) {
        return info.getProbableStartupCoreTypeFor(ts);
      }
      ts -= 86400000L; //day in ms
    }
    return StatsType.UNKNOWN;
  }

  synchronized void registerReload(long ts, StatsType type) {
    // A last-seen reload takes the type of the latest earlier startup; if that resolves to
    // UNKNOWN, nothing is counted.
    if (type == StatsType.LASTSEEN) {
      type = findLastSeenType(ts);
    }
    if (type == StatsType.LEGACY || type == StatsType.CURRENT) {
      DailyInfo info = getOrCreateInfo(ts);
      info.incrementStat(type == StatsType.CURRENT ? MetricsStatistics.DailyStatType.RELOAD : MetricsStatistics.DailyStatType.LEGACY_RELOAD);
    }
  }

  /**
   * Creates today's record if none exists yet, so callers never get null.
   */
  public DailyInfo getForToday() {
    return getOrCreateInfo(System.currentTimeMillis());
  }

  public List<MetricsStatistics.Daily> getDailyStatsSince(String s, long ts) {
    return getDailyStatsSince(s, getKey(ts));
  }

  public List<MetricsStatistics.Daily> getDailyStatsSince(String serverAddr) {
    return getDailyStatsSince(serverAddr, getKey(System.currentTimeMillis()));
  }

  public synchronized List<MetricsStatistics.Daily> getDailyStatsSince(String serverAddr, String last) {
    if ("TODAY".equals(serverAddr)) {
      // Days from last onward, including last.
      return new ArrayList<MetricsStatistics.Daily>(stats.tailMap(last).values());
    } else if (serverAddr == null || serverAddr.length() == 0) {
      // A null or empty argument returns every day strictly before last.
      return new ArrayList<MetricsStatistics.Daily>(stats.headMap(last).values());
    } else if (serverAddr.compareTo(last) <= 0) {
      List<MetricsStatistics.Daily> res = new ArrayList<MetricsStatistics.Daily>(stats.subMap(serverAddr, last).values());
      if (!res.isEmpty() && serverAddr.equals(res.get(0).getDate().toString())) {
        int size = res.size();
        if (size == 1) {
          return Collections.emptyList();
        } else {
          res = res.subList(1, size);
        }
      }
      return res;
    } else {
      // A start after last yields an empty list.
      return Collections.emptyList();
    }
  }

  final static class DailyInfo implements MetricsStatistics.Daily {

    private final String date;
    /**
     * Counters by stat type; a missing entry reads as zero through getStat.
     */
    private Map<MetricsStatistics.DailyStatType, Integer> stats = new HashMap<MetricsStatistics.DailyStatType, Integer>();
    private List<StartupEvent> startups = new ArrayList<StartupEvent>();
    private Map<String, String> properties = new HashMap<String, String>();
    private Map<String, ModuleInfo> moduleInfos = new HashMap<String, ModuleInfo>();

    DailyInfo(final String date) {
      this.date = date;
    }

    /**
     * Creates the module entry on first access; the HashMap accepts the null server key.
     */
    synchronized ModuleInfo getModuleInfo(String key) {
      ModuleInfo info = moduleInfos.get(key);
      if (info == null) {
        info = new ModuleInfo();
        moduleInfos.put(key, info);
      }
      return info;
    }

    public synchronized int getStat(MetricsStatistics.DailyStatType s) {
      Integer val = stats.get(s);
      return val == null ? 0 : val;
    }

    public Map<String, String> getPluginInfo() {
      return getProperties();
    }

    public Map<String, String> getProperties() {
      return Collections.unmodifiableMap(properties);
    }

    public synchronized void addProperty(String key, String value) {
      properties.put(key, value);
    }

    synchronized void incrementStat(MetricsStatistics.DailyStatType s) {
      stats.put(s, getStat(s) + 1);
    }

    synchronized boolean setDailyStat(MetricsStatistics.DailyStatType s, int val) {
      Integer current = stats.get(s);
      if (current == null || current < val) {
        stats.put(s, val);
        return true;
      }
      return false;
    }

    public LocalDate getDate() {
      try {
        return LocalDate.parse(date);
      } catch (ParseException e) {
        // date is a key written by getKey in DATE_FORMAT.
        throw new IllegalStateException(e);
      }
    }

    final void addStartupEvent(final long ts, final StatsType type) {
      startups.add(new StartupEvent(type, ts));
    }

    final StatsType getProbableStartupCoreTypeFor(long ts) {
      return getLastStartupBefore(ts);
    }

    /**
     * Assumes startups are in ascending time order as appended; it stops at the first event later
     * than ts and returns the type of the one before, or UNKNOWN if none precedes it.
     */
    private StatsType getLastStartupBefore(long ts) {
      StatsType result = StatsType.UNKNOWN;
      for (StartupEvent event : startups) {
        if (event.getStartup() > ts) {
          break;
        }
        result = event.getType();
      }
      return result;
    }

    public int getStartupCount() {
      return startups.size();
    }

    @Override
    public synchronized int getAverageTimeByDeploy() {
      // Sums totals across modules before dividing, so a module with more loads weighs more: 300
      // ms over 4 loads gives 75.
      long total = 0;
      long count = 0;
      for (Map.Entry<String, ModuleInfo> stringModuleInfoEntry : moduleInfos.entrySet()) {
        if (stringModuleInfoEntry.getKey() != null && stringModuleInfoEntry.getValue().hasRebelXml) {
          total += stringModuleInfoEntry.getValue().loadTime;
          count += stringModuleInfoEntry.getValue().loadCount;
        }
      }
      if (count == 0) {
        return 0;
      }
      return (int)(total / count);
    }

    @Override
    public synchronized int getAverageTimeByStart() {
      // The null key holds whole-server start timings.
      ModuleInfo info = moduleInfos.get(null);
      return info == null ? 0 : info.getAverageLoadTime();
    }

    @Override
    public synchronized int getAverageTimeSavedByStart() {
      // Average server start time multiplied by all reloads of either kind: 2000 ms and 3 reloads
      // give 6000.
      return getAverageTimeByStart() * (getStat(MetricsStatistics.DailyStatType.RELOAD) + getStat(MetricsStatistics.DailyStatType.LEGACY_RELOAD));
    }

    @Override
    public synchronized int getAverageTimeSavedByDeploy() {
      // Each non-server module with reloads contributes its reload count times its own average
      // load time.
      long res = 0;
      for (Map.Entry<String, ModuleInfo> stringModuleInfoEntry : moduleInfos.entrySet()) {
        if (stringModuleInfoEntry.getValue().reloadCount > 0 && stringModuleInfoEntry.getKey() != null) {
          res += stringModuleInfoEntry.getValue().reloadCount * stringModuleInfoEntry.getValue().getAverageLoadTime();
        }
      }
      return (int)res;
    }

    @Override
    public synchronized String getDevelopmentPattern() {
      int mostCommonNonServer = 0;
      int startCount = 0;
      for (Map.Entry<String, ModuleInfo> stringModuleInfoEntry : moduleInfos.entrySet()) {
        if (stringModuleInfoEntry.getKey() == null) {
          startCount = stringModuleInfoEntry.getValue().loadCount;
        } else {
          if (stringModuleInfoEntry.getValue().loadCount > mostCommonNonServer) {
            mostCommonNonServer = stringModuleInfoEntry.getValue().loadCount;;
          }
        }
      }
      // Compares server starts with the load count of the single busiest module; 3 starts against
      // a module loaded 5 times gives "redeploying", and a tie gives "restarting".
      return startCount >= mostCommonNonServer ? "restarting" : "redeploying";
    }

    final static class ModuleInfo {
      long loadTime = 0;
      int loadCount = 0;
      int reloadCount = 0;
      boolean hasRebelXml = false;

      void addLoadtime(boolean rebelxml, long duration) {
        loadTime += duration;
        loadCount++;
        hasRebelXml = rebelxml;
      }

      void addReload() {
        reloadCount++;
      }

      int getAverageLoadTime() {
        // A module with no recorded loads averages zero rather than dividing by zero.
        if (loadCount == 0) {
          return 0;
        }
        return (int)loadTime / loadCount;
      }

      public String toString() {
        return hasRebelXml + " " + loadTime + " / " + loadCount + " * " + reloadCount;
      }
    }

  }

  enum StatsType {
    UNKNOWN, LEGACY, CURRENT, LASTSEEN
  }

  /**
   * Immutable pairing of a startup's time and type, read by getLastStartupBefore.
   */
  static class StartupEvent {

    private final long startup;
    private final StatsType type;

    StartupEvent(StatsType type, long startup) {
      this.type = type;
      this.startup = startup;
    }

    public long getStartup() {
      return startup;
    }

    final StatsType getType() {
      return type;
    }
  }

}
