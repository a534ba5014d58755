package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.zeroturnaround.javarebel.StatisticsCollector.ItemAddedListener;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.reporting.stats.DailyStats.StatsType;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.DailyStatType;

/**
 * Keeps reload and remote-sync history from javarebel.stats and per-day details from
 * javarebel_yyyyMMdd.stats files in one directory, and appends new events to them.
 */
public class RedeployStats {
  /**
   * Logger for this class
   */
  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  /**
   * Reading and writing must use the same charset.
   */
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private final File baseDir;

  /**
   * Reference point for the 30- and 365-day windows and the day of the daily file.
   */
  final long startupTime = System.currentTimeMillis();

  private final DailyStats dailyStats = new DailyStats();

  private final boolean writingEnabled;

  /**
   * How many times has the application been redeployed in last 30 days.
   */
  private int redeployCountLast30Days;

  /**
   * How many times has the application been redeployed in last 365 days.
   */
  private int redeployCountLast365Days;

  /**
   * How many times has the application been redeployed since the last heartbeat.
   */
  private int redeployCountThisHeartbeatInterval;

  /**
   * When the first redeploy time was saved.
   */
  private long firstSavedRedeploy;

  /**
   * When the last redeploy time was saved.
   */
  private long lastSavedRedeploy;

  /**
   * The last application redeploy time.
   */
  private long lastRedeployTime;

  /**
   * List of redeploy times.
   */
  private final List<Long> redeploys = Collections.synchronizedList(new ArrayList<Long>(100));

  private int remoteSyncCountLast30Days;

  /**
   * How many times have the application classes been remote synced in last 365 days.
   */
  private int remoteSyncCountLast365Days;

  /**
   * List of remote synced times.
   */
  private final List<Long> remoteSyncs = Collections.synchronizedList(new ArrayList<Long>(100));

  volatile int reloadableClasses;

  /**
   * Compared with lastAppSizeSavedTimestamp in updateAppInfo to tell whether the class count
   * changed since the last save.
   */
  volatile long reloadableClassesTimestamp = 0;

  volatile long lastAppSizeSavedTimestamp = 0;

  private long timeToReadRedeployStats;

  private int historyLengthInDays;

  /**
   * Zero until the first reload of this session.
   */
  private long firstLocalReloadTimestamp = 0;

  public RedeployStats(File statsDir, boolean writingEnabled) {
    if (!statsDir.isDirectory()) {
      // Thrown before anything is read or written.
      throw new IllegalStateException("Directory '" + statsDir + "' does not exist or is not a directory.");
    }
    long startTime = System.currentTimeMillis();
    log.trace("Initialize statistics from directory {}", statsDir);
    this.baseDir = statsDir;
    this.writingEnabled = writingEnabled;
    File statsFile = new File(statsDir, getStatsFileName());
    // Old daily files are deleted before the daily files are read, so the deleted days never reach
    // dailyStats.
    cleanOlderStatistics(statsDir);
    readDailyStatistics(statsDir);
    if (statsFile.exists()) {
      readReloads(statsFile);
    }
    timeToReadRedeployStats = System.currentTimeMillis() - startTime;
    log.info("Read done in " + timeToReadRedeployStats + " ms");
  }

  /**
   * Registers the built-in stats listeners and the given additional listeners.
   *
   * @param listeners additional listeners to register
   */
  public void initStatsListeners(ItemAddedListener... listeners) {
    // General property stats
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new PropertyStatsListener(this));

    // Server or client startup detection
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ServerStartedStatsListener(this));

    // Module deploy
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ModuleDeployStatsListener(this));


    // Application size stats collection
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new AppSizeStatsListener(this));

    // Custom server specific listeners
    for (int i = 0; i < listeners.length; i++) {
      StatisticsCollectorFactory.getInstance().addItemAddedListener(listeners[i]);
    }
  }


  public DailyStats getDailyStats() {
    return dailyStats;
  }

  public File getBaseDir() {
    return baseDir;
  }

  public long getFirstSavedRedeploy() {
    // Falls back to the first reload of this session when the history file had none.
    return firstSavedRedeploy == 0 ? firstLocalReloadTimestamp : firstSavedRedeploy;
  }

  /**
   * Total reloads before the given time.
   *
   * @param timestamp timestamp
   * @return total reloads before the given time
   */
  public long getTotalRedeployCount(long timestamp) {
    return getTotalLinesBefore(timestamp, redeploys);
  }

  /**
   * Total remote syncs before the given time.
   *
   * @param timestamp timestamp
   * @return total remote syncs before the given time
   */
  public long getTotalRemoteSyncCount(long timestamp) {
    return getTotalLinesBefore(timestamp, remoteSyncs);
  }

  /**
   * Counts entries up to and including the timestamp by walking back from the end past the newer
   * ones. It relies on the list being in ascending order, as lines are read in file order and live
   * events are appended later. For example, [10, 20, 30, 40] with 25 gives 4 - 2 = 2. If the first
   * entry is not older than the timestamp, the result is 0.
   */
  private long getTotalLinesBefore(long timestamp, List<Long> list) {
    int cnt = 0;
    if (!list.isEmpty() && list.get(0) < timestamp) {
      for (int i = list.size() - 1; i > 0; i--) {
        if (list.get(i) > timestamp) {
          cnt++;
        } else {
          break;
        }
      }

      return list.size() - cnt;
    }
    return 0;
  }

  /**
   * @return redeploy count since the last heartbeat
   */
  public long getRedeployCountThisHeartbeatInterval() {
    return redeployCountThisHeartbeatInterval;
  }

  /**
   * @return the redeployCountLast30Days
   */
  public int getRedeployCountLast30Days() {
    return redeployCountLast30Days;
  }

  /**
   * @return the redeployCountLast365Days
   */
  public int getRedeployCountLast365Days() {
    return redeployCountLast365Days;
  }

  public int getRemoteSyncCountLast30Days() {
    return remoteSyncCountLast30Days;
  }

  public int getRemoteSyncCountLast365Days() {
    return remoteSyncCountLast365Days;
  }

  /**
   * @return last redeploy time
   */
  public long getLastRedeployTime() {
    // The reload from this session takes precedence over the last one read from the file.
    return lastRedeployTime == 0 ? lastSavedRedeploy : lastRedeployTime;
  }


  /**
   * @return the timeToReadRedeployStats
   */
  public long getTimeToReadRedeployStats() {
    return timeToReadRedeployStats;
  }

  public int getHistoryLengthInDays() {
    return historyLengthInDays;
  }

  private String getStatsFileName() {
    return "javarebel.stats";
  }

  private SimpleDateFormat getDailyUpdateFileFormat() {
    return new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'", Locale.US);
  }

  /**
   * Parse timestamp of the reload. Also increase reload counters.
   *
   * @param line reload timestamp as string
   * @return reload timestamp as long or -1 if cannot parse
   */
  private long parseReloadTimestamp(String line) {
    long reloadTimestamp = parseLong(line);
    // Any negative value, including a parse failure, is rejected before it touches the counters.
    if (reloadTimestamp < 0) {
      return -1;
    }
    redeploys.add(reloadTimestamp);
    // The first parsed line sets the first saved reload and each later line moves the last one, so
    // both rely on the file being in time order.
    if (firstSavedRedeploy == 0) {
      firstSavedRedeploy = reloadTimestamp;
    }
    lastSavedRedeploy = reloadTimestamp;
    if (isWithin30Days(startupTime, reloadTimestamp)) {
      redeployCountLast30Days++;
    }
    if (isWithin365Days(startupTime, reloadTimestamp)) {
      redeployCountLast365Days++;
    }
    return reloadTimestamp;
  }

  /**
   * Returns -1 on a parse failure, so a stored -1 can't be told apart from an unparseable line.
   */
  private long parseLong(String s) {
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      if (log.isTraceEnabled()) {
        log.trace(e.getMessage(), e);
      }
      return -1;
    }
  }

  private void parseRemoteSyncTimestamp(String line) {
    long remoteSyncTimestamp = parseLong(line);
    if (remoteSyncTimestamp < 0) {
      return;
    }
    remoteSyncs.add(remoteSyncTimestamp);
    if (isWithin30Days(startupTime, remoteSyncTimestamp)) {
      remoteSyncCountLast30Days++;
    }
    if (isWithin365Days(startupTime, remoteSyncTimestamp)) {
      remoteSyncCountLast365Days++;
    }
  }

  /**
   * Parse line of the form {@code startup:<starttime>:(0 for legacy product configuration|1 for newer more sensible one):maxheapsize}.
   *
   * @param parts line of the form {@code <key>:<value1>:...:<valuen>}
   * @return {@link StatsType#CURRENT} if it's newer product configuration, {@link StatsType#LEGACY} otherwise,
   *         {@link StatsType#UNKNOWN} if the line is too short
   */
  private StatsType parseStartupLine(String[] parts) {
    if (parts.length < 3) {
      return StatsType.UNKNOWN;
    }
    // A "0" in either field marks the line as legacy.
    boolean isLegacy = "0".equals(parts[2]) || "0".equals(parts[1]);
    StatsType statsType = isLegacy ? StatsType.LEGACY : StatsType.CURRENT;

    try {
      // The 0/1 flag never exceeds a real timestamp, so the max picks the timestamp whichever of
      // the two fields holds it. For example, startup:1700000000000:1:512 registers time
      // 1700000000000 as CURRENT with heap 512.
      long startupTime = Math.max(Long.parseLong(parts[1]), Long.parseLong(parts[2]));

      dailyStats.registerStartup(startupTime, statsType);

      if (parts.length > 3) {
        int maxHeapSize = Integer.parseInt(parts[3]);
        dailyStats.registerStat(startupTime, DailyStatType.MAX_HEAP_SIZE, maxHeapSize);
      }

    } catch (NumberFormatException e) {
      // Do nothing, lines and files with wrong information might exist for historical reasons and we don't want any exception from it
    }
    // The startup type is returned even when the numbers fail to parse.
    return statsType;
  }

  /**
   * Parse line of the form {@code running:<starttime>:(0=not active|1=active)]:updatetime}.
   *
   * @param parts line of the form {@code <key>:<value1>:...:<valuen>}
   */
  private void parseRunningLine(String[] parts) {
    try {
      long startupTime = Long.parseLong(parts[1]);
      // The active flag is the second-to-last field and the update time is the last. A three-field
      // line has no name, and its flag position holds the start time, so it reads as not active.
      boolean isActive = "1".equals(parts[parts.length - 2]);
      long updateTime = Long.parseLong(parts[parts.length - 1]);
      String appName = null;
      if (parts.length > 3) {
        appName = parts[2];
      }
      dailyStats.registerRunning(startupTime, appName, isActive, updateTime);
    } catch (Exception e) {
      // Do nothing, lines and files with wrong information might exist for historical reasons and we don't want any exception from it
    }
  }

  /**
   * Parse a reload line.
   *
   * @param parts line of the form {@code <key>:<value1>:...:<valuen>}
   */
  private void parseReloadLine(String[] parts) {
    try {
      long reloadTime = Long.parseLong(parts[1]);
      // One registration per key, so a reload line without keys registers nothing.
      for (int i = 2; i < parts.length; i++) {
        dailyStats.registerReload(reloadTime, parts[i]);
      }
    } catch (Exception e) {
      // Do nothing, lines and files with wrong information might exist for historical reasons and we don't want any exception from it
    }
  }

  private void parsePropertyLine(String[] parts) {
    try {
      final long time = Long.parseLong(parts[1]);
      String name = parts[2];
      // Only the segment up to the next ':' is read back as the value.
      String value = parts[3];
      dailyStats.registerProperty(time, name, value);
    } catch (Exception e) {
      // Do nothing, lines and files with wrong information might exist for historical reasons and we don't want any exception from it
    }
  }

  private void parseStatLine(DailyStatType type, String[] parts) {
    try {
      final long time = Long.parseLong(parts[1]);
      int value = Integer.parseInt(parts[2]);
      dailyStats.registerStat(time, type, value);
    } catch (Exception e) {
      // Do nothing, lines and files with wrong information might exist for historical reasons and we don't want any exception from it
    }
  }

  private boolean isStatisticsFile(String fileName) {
    if (fileName.startsWith("javarebel_") && fileName.endsWith(".stats")) {
      try {
        // Let's also ensure that we have a valid date in the name
        (getDailyUpdateFileFormat()).parse(fileName);
        return true;
      } catch (ParseException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * @param statsDir Directory to read stats files.
   */
  private void readDailyStatistics(File statsDir) {
    String[] fileList = statsDir.list();
    for (String fileName : fileList) {
      if (isStatisticsFile(fileName)) {
        initDailyStatistics(new File(statsDir, fileName));
      }
    }
  }

  /**
   * Removes from directory all daily stats files apart from the last seven.
   *
   * @param statsDir Directory to check for old stats files.
   */
  private void cleanOlderStatistics(File statsDir) {
    final int MAX_AREA_IN_DAYS = 7;
    String[] fileList = statsDir.list();
    List<String> statisticsList = new ArrayList<String>();
    for (String fileName : fileList) {
      if (isStatisticsFile(fileName)) {
        statisticsList.add(fileName);
      }
    }
    Collections.sort(statisticsList);
    // The yyyyMMdd names have a fixed width, so the string sort is also chronological. Only the
    // seven newest are kept; with 10 files, the first 3 are deleted.
    for (int i = 0; i < statisticsList.size() - MAX_AREA_IN_DAYS; i++) {
      try {
        if (new File(statsDir, statisticsList.get(i)).delete()) {
          log.info("Deleted old statistics file '{}'", statisticsList.get(i));
        }
      } catch (Exception e) {
        // Try to delete the file, but don't propagate any errors
        log.trace("Deleting '" + statisticsList.get(i) + "' failed", e);
      }
    }
  }

  /**
   * Read statistics of total reloads from a file.
   *
   * @param statsFile Stat file
   */
  private void readReloads(File statsFile) {
    // 32 * 1024 * 1024 = 33,554,432 bytes. A larger file is skipped entirely, so all history
    // counters stay at 0.
    if (statsFile.length() > 32 * 1024 * 1024) { // > 32Mb
      log.warn("Failed to read statistics from {} - file too large", statsFile);
      return;
    }
    log.info("Read statistics from {}", statsFile);
    try {
      BufferedReader statsIn = new BufferedReader(new InputStreamReader(new FileInputStream(statsFile), UTF_8));
      try {
        String line;
        redeployCountThisHeartbeatInterval = 0;
        while ((line = statsIn.readLine()) != null) {
          String[] parts = line.split(":");
          if (parts.length == 1) {
            // Format: <timestamp>
            if ("--- heartbeat ---".equals(line)) {
              redeployCountThisHeartbeatInterval = 0;
            } else {
              // Every single-field line other than the marker is counted here, whether or not it
              // parses as a timestamp.
              redeployCountThisHeartbeatInterval++;
              long timestamp = parseReloadTimestamp(line);
              if (timestamp != -1) {
                dailyStats.registerReload(timestamp, StatsType.LASTSEEN);
              }
            }
          } else if (parts.length == 2 && "remoteSync".equals(parts[0])) {
            // Format: remoteSync:<timestamp>
            parseRemoteSyncTimestamp(parts[1]);
          }
        }
      } finally {
        statsIn.close();
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }

    // Whole days between the first and last saved reload, truncated. Reloads 36 hours apart give
    // 1, and a file without reloads gives 0.
    historyLengthInDays = (int) ((lastSavedRedeploy - firstSavedRedeploy) / 24 / 3600 / 1000);
  }

  private void initDailyStatistics(File statsFile) {
    log.info("Read daily statistics from {}", statsFile);
    BufferedReader statsIn;
    try {
      statsIn = new BufferedReader(new InputStreamReader(new FileInputStream(statsFile), UTF_8));
      try {
        String line;
        redeployCountThisHeartbeatInterval = 0;
        while ((line = statsIn.readLine()) != null) {
          String[] parts = line.split(":");
          // Lines with any other key are ignored, including the remoteSync lines written to daily
          // files.
          if ("startup".equals(parts[0])) {
            // Format: startup:<timestamp>:<0|1>:<maxheapsize>
            parseStartupLine(parts);
          } else if ("plugininfo".equals(parts[0])) {
            // Format: plugininfo:<timestamp>:<name>:<value>
            parsePropertyLine(parts);
          } else if ("running".equals(parts[0])) {
            // Format: running:<starttime>:(0=not active|1=active)]:updatetime
            parseRunningLine(parts);
          } else if ("reload".equals(parts[0])) {
            // Format: reload:<timestamp>:<key1>:...:<keyn>
            parseReloadLine(parts);
          } else if ("reloadable-classes".equals(parts[0])) {
            // Format: reloadable-classes:<timestamp>:<count>
            parseStatLine(DailyStatType.RELOADABLE_CLASSES, parts);
          } else if ("max-memory-used".equals(parts[0])) {
            // Format: max-memory-used:<timestamp>:<size>
            parseStatLine(DailyStatType.MAX_MEMORY_USED, parts);
          }
        }
      } finally {
        statsIn.close();
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  public void writeAndRegisterReloadTime(boolean time) {
    long timestamp = writeReloadTimestampToStats();
    dailyStats.registerReload(timestamp, time ? StatsType.CURRENT : StatsType.LEGACY);
    lastRedeployTime = timestamp;
    redeploys.add(timestamp);
    // The timestamp is the current time, so it falls inside both windows without a check.
    redeployCountLast30Days++;
    redeployCountLast365Days++;
    redeployCountThisHeartbeatInterval++;
    if (firstLocalReloadTimestamp == 0) {
      firstLocalReloadTimestamp = timestamp;
    }
  }

  public void writeAndRegisterRemoteSync() {
    // Written to both the history file and the daily file, but only the history copy is read back
    // as a remote sync.
    long timestamp = writeLongHistory("remoteSync");
    writeDailyLine("remoteSync");
    remoteSyncs.add(timestamp);
    remoteSyncCountLast30Days++;
    remoteSyncCountLast365Days++;
  }


  /**
   * Storing time of reload.
   *
   * @return timestamp of reload
   */
  private long writeReloadTimestampToStats() {
    return writeLongHistory(null);
  }


  public void updateAppInfo() {
    long now = System.currentTimeMillis();
    // Nothing is saved until five minutes after startup. After the first save, every call saves.
    if (lastAppSizeSavedTimestamp > 0 || startupTime + 5 * 60 * 1000 < now) {
      // totalMemory in whole MiB, truncated.
      int maxMemory = (int) (Runtime.getRuntime().totalMemory() / 1024 / 1024);
      if (dailyStats.registerStat(now, DailyStatType.MAX_MEMORY_USED, maxMemory)) {
        writeDailyLine("max-memory-used", Integer.toString(maxMemory));
      }
      // Reloadable classes are written only when the count has not changed since the previous
      // save, so a count that is still growing waits until it settles. On the first save both
      // timestamps are 0, so this line is skipped.
      if (reloadableClassesTimestamp < lastAppSizeSavedTimestamp) {
        // Max count wasn't changed since last save
        if (dailyStats.registerStat(now, DailyStatType.RELOADABLE_CLASSES, reloadableClasses)) {
          writeDailyLine("reloadable-classes", Integer.toString(reloadableClasses));
        }
      }
      lastAppSizeSavedTimestamp = now;
    }
  }

  public void writeHeartbeat() {
    writeLongHistory("--- heartbeat ---");
    redeployCountThisHeartbeatInterval = 0;
  }

  public void writeStartup(boolean legacy) {
    int maxHeapSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
    writeDailyLine("startup", legacy ? "0" : "1", Integer.toString(maxHeapSize));
    dailyStats.registerStartup(startupTime, legacy ? StatsType.LEGACY : StatsType.CURRENT);
    dailyStats.registerStat(startupTime, DailyStatType.MAX_HEAP_SIZE, maxHeapSize);
  }

  final void writePropertyLine(String name, String value) {
    String prevValue = dailyStats.getForToday().getProperties().get(name);
    // The value is not written again while today's value is unchanged.
    if (prevValue != null && prevValue.equals(value)) {
      return;
    }
    long tm = writeDailyLine("plugininfo", name, value);
    dailyStats.registerProperty(tm, name, value);
  }

  final void writeServerRunningLine(long updateTime) {
    // The write time, not the field startupTime, becomes the registered start time.
    long startupTime = writeDailyLine("running", Long.toString(updateTime));
    dailyStats.registerRunning(startupTime, null, false, updateTime);
  }

  final void writeRunningLine(String id, boolean isJar, long updateTime) {
    long startupTime = writeDailyLine("running", id, isJar ? "1" : "0", Long.toString(updateTime));
    dailyStats.registerRunning(startupTime, id, isJar, updateTime);
  }

  public void writeReloadLine(String[] keys) {
    long tm = writeDailyLine("reload", keys);
    dailyStats.registerReload(tm, keys);
  }

  /**
   * Write history line (which does not use date format in filename). Note that lines are not date prefixed!
   */
  private long writeLongHistory(String eventLineName, String... keys) {
    return writeLine(getStatsFileName(), eventLineName, keys);
  }

  /**
   * Write daily line (which uses date format in filename). Note that lines are not date prefixed!
   */
  private long writeDailyLine(String eventLineName, String... keys) {
    // The file name comes from startupTime rather than from the current time, so a session that
    // runs past midnight keeps appending to the file of the day it started.
    return writeLine(getDailyUpdateFileFormat().format(startupTime), eventLineName, keys);
  }

  /**
   * A line has the form name:time:key1:...:keyN, and a null name gives a bare time, which is how
   * reload lines look. The time is returned even when writing is disabled, so in-memory
   * registration still happens. Keys containing ':' are split apart when read back.
   */
  private long writeLine(String fileName, String eventLineName, String... keys) {
    long updateTime = System.currentTimeMillis();
    StringBuilder sb = new StringBuilder();
    if (eventLineName != null) {
      sb.append(eventLineName).append(":");
    }
    sb.append(updateTime);
    for (int i = 0; i < keys.length; i++) {
      sb.append(":").append(keys[i]);
    }
    sb.append("\n");
    internalWriteLine(fileName, sb.toString());
    return updateTime;
  }

  private void internalWriteLine(String fileName, String line) {
    if (!writingEnabled) return;
    File statsFile = new File(baseDir, fileName);
    try {
      // Opens in append mode for each line. An IOException is logged and not thrown to the caller.
      Writer out = new OutputStreamWriter(new FileOutputStream(statsFile, true), UTF_8);
      try {
        out.write(line);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }

  }

  /**
   * @param time1 timestamp
   * @param time2 timestamp
   * @return <code>true</code> if time2 is less than 30 days before time1
   */
  private boolean isWithin30Days(long time1, long time2) {
    return time1 - time2 < 30L * 24 * 3600 * 1000;
  }

  /**
   * @param time1 timestamp
   * @param time2 timestamp
   * @return <code>true</code> if time2 is less than 365 days before time1
   */
  private boolean isWithin365Days(long time1, long time2) {
    // The long literal keeps the product out of int range: 365 days is 31,536,000,000 ms and 30
    // days is 2,592,000,000 ms, both above Integer.MAX_VALUE. A time2 later than time1 gives a
    // negative difference and counts as within the window.
    return time1 - time2 < 365L * 24 * 3600 * 1000;
  }

}
