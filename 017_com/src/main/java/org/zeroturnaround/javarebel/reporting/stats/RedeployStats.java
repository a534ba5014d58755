/*
 * Keeps redeploy, remote-sync and daily usage statistics both in memory and as append-only,
 * colon-separated text files in one base directory. Construction deletes all but the newest seven
 * daily files, replays the remaining daily files into DailyStats, then replays the long-history
 * file to rebuild the counters and timestamp lists. Each write method then appends a line stamped
 * with the current time through writeLine and updates the matching in-memory state. When writing
 * is disabled, only the disk append is skipped. The listener classes reach private state through
 * the static _access methods.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.vo;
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

import org.zeroturnaround.javarebel.StatisticsCollector$ItemAddedListener;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class RedeployStats implements ReportingConstants {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  private final static Charset UTF_8 = Charset.forName("UTF-8");

  private final File baseDir;
  /**
   * Serves as the reference "now" for the 30- and 365-day windows when old lines are read. It also
   * names the daily file, so every daily line from one run goes into the file for the start date.
   */
  private final long startupTime = System.currentTimeMillis();
  private final DailyStats dailyStats;
  private final boolean writingEnabled;

  private int redeployCountLast30Days = 0;
  private int redeployCountLast365Days = 0;
  private int redeployCountThisHeartbeatInterval = 0;

  private int historyLengthInDays = 0;
  private final long timeToReadRedeployStats;
  private long firstSavedRedeploy = 0;
  private long lastSavedRedeploy = 0;
  private long lastRedeployTime = 0;

  /**
   * Entries are read back as Long and kept in the order the file lists them, followed by new
   * reloads; getTotalLinesBefore relies on that ascending order.
   */
  private final List redeploys = Collections.synchronizedList(new ArrayList(100));

  private int remoteSyncCountLast30Days = 0;
  private int remoteSyncCountLast365Days = 0;

  private final List remoteSyncs = Collections.synchronizedList(new ArrayList(100));

  /**
   * Volatile because listeners write these through the accessors while updateAppInfo reads them.
   */
  private volatile int reloadableClasses = 0;
  private volatile long reloadableClassesTimestamp = 0;
  private volatile long lastAppSizeSavedTimestamp = 0;

  /**
   * Fallback for getFirstSavedRedeploy when the history file held no reload.
   */
  private long firstLocalReloadTimestamp = 0;

  public RedeployStats(final File baseDir, final boolean writingEnabled) {

    dailyStats = new DailyStats();

    if (!baseDir.isDirectory()) {
      throw new IllegalStateException("Directory '" + baseDir + "' does not exist or is not a directory.");
    }

    final long start = System.currentTimeMillis();
    log.trace("Initialize statistics from directory {}", baseDir);
    this.baseDir = baseDir;
    this.writingEnabled = writingEnabled;
    File currentFile = new File(baseDir, getStatsFileName());
    // Cleaning runs before reading, so deleted files are never parsed. Daily files are read before
    // the long history.
    cleanOlderStatistics(baseDir);
    readDailyStatistics(baseDir);
    if (currentFile.exists()) {
      readReloads(currentFile);
    }
    this.timeToReadRedeployStats = System.currentTimeMillis() - start;
    log.info("Read done in " + timeToReadRedeployStats + " ms");
  }

  public void initStatsListeners(StatisticsCollector$ItemAddedListener[] listeners) {
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new RedeployStats$PropertyStatsListener(this, null));
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new RedeployStats$ServerStartedStatsListener(this, null));
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new RedeployStats$ModuleDeployStatsListener(this, null));
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new RedeployStats$AppSizeStatsListener(this, null));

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
    // A value of 0 means no reload was loaded from disk, so the first reload of this run is used
    // instead; it is also 0 if there was none.
    return firstSavedRedeploy == 0 ? firstLocalReloadTimestamp : firstSavedRedeploy;
  }

  public long getTotalRedeployCount(final long until) {
    return getTotalLinesBefore(until, redeploys);
  }

  public long getTotalRemoteSyncCount(final long until) {
    return getTotalLinesBefore(until, remoteSyncs);
  }

  /**
   * Counts entries not later than until, assuming ascending order. It walks back from the end,
   * counting entries greater than until, and stops at the first one that is not. Index 0 is
   * checked only by the opening test, which needs it to be strictly less than until. For example,
   * [10,20,30,40] with until 25 skips 40 and 30, stops at 20, and returns 4-2=2. With until 10 it
   * returns 0.
   */
  private long getTotalLinesBefore(final long until, final List lines) {
    int size = 0;
    if (!lines.isEmpty() && ((Long)lines.get(0)).longValue() < until) {
      for (int i = lines.size() - 1; i > 0; i--) {
        if (((Long)lines.get(i)).longValue() > until)
          size++;
        else
          break;
      }
      return lines.size() - size;
    }
    return 0;
  }

  /**
   * Returns the redeploy count between now and the last heartbeat.
   */
  public long getRedeployCountThisHeartbeatInterval() {
    return redeployCountThisHeartbeatInterval;
  }

  public int getRedeployCountLast30Days() {
    return redeployCountLast30Days;
  }

  public int getRedeployCountLast365Days() {
    return redeployCountLast365Days;
  }

  public int getRemoteSyncCountLast30Days() {
    return remoteSyncCountLast30Days;
  }

  public int getRemoteSyncCountLast365Days() {
    return remoteSyncCountLast365Days;
  }

  public long getLastRedeployTime() {
    // Prefers a reload made in this run, then the last one read from the history file.
    return lastRedeployTime == 0 ? lastSavedRedeploy : lastRedeployTime;
  }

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
    // A new instance on each call. The quoted literals produce names of the form
    // javarebel_yyyyMMdd.stats.
    return new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'", Locale.US);
  }

  private long parseReloadTimestamp(String timestamp) {
    // Returns -1 for text that is not a number or is negative, and records nothing in that case.
    // Otherwise the value is stored, firstSavedRedeploy keeps the first valid line, and
    // lastSavedRedeploy the latest.
    final long result = parseLong(timestamp);
    if (result < 0) {
      return -1;
    }
    redeploys.add(vo.a(result));

    if (firstSavedRedeploy == 0) {
      firstSavedRedeploy = result;
    }
    lastSavedRedeploy = result;

    if (isWithin30Days(startupTime, result))
      redeployCountLast30Days++;
    if (isWithin365Days(startupTime, result))
      redeployCountLast365Days++;
    return result;
  }

  /**
   * Returns -1 on NumberFormatException; callers treat any negative value as invalid.
   */
  private long parseLong(final String s) {
    final long result;
    try {
      result = Long.parseLong(s);
    }
    catch (NumberFormatException e) {
      if (log.isTraceEnabled())
        log.trace(e.getMessage(), e);
      return -1;
    }
    return result;
  }

  private void parseRemoteSyncTimestamp(final String timestamp) {
    final long time = parseLong(timestamp);
    if (time < 0) {
      return;
    }
    remoteSyncs.add(vo.a(time));

    if (isWithin30Days(startupTime, time))
      remoteSyncCountLast30Days++;
    if (isWithin365Days(startupTime, time))
      remoteSyncCountLast365Days++;
  }
  
  private DailyStats$StatsType parseStartupLine(String[] startupParts) {
    // Lines written by writeStartup look like "startup:T:F:H", where T is the write time, F is 0
    // for legacy and 1 otherwise, and H is the maximum heap in MB. For "startup:T:0:512": the type
    // is LEGACY, uptime is max(T,0)=T, and 512 is registered as MAX_HEAP_SIZE. Lines with fewer
    // than three fields yield UNKNOWN and register nothing. If H fails to parse, the startup is
    // already registered and only the heap value is lost.
    if (startupParts.length < 3) return DailyStats$StatsType.UNKNOWN;
    
    DailyStats$StatsType type = "0".equals(startupParts[2]) || "0".equals(startupParts[1]) ? DailyStats$StatsType.LEGACY : DailyStats$StatsType.CURRENT;
    try {
      long uptime = Math.max(Long.parseLong(startupParts[1]), Long.parseLong(startupParts[2]));
      dailyStats.registerStartup(uptime, type);
    
      // store max heap size if present
      if (startupParts.length > 3) {
        int heapSize = Integer.parseInt(startupParts[3]);
        dailyStats.registerStat(uptime, MetricsStatistics$DailyStatType.MAX_HEAP_SIZE, heapSize);
      }
    } catch (NumberFormatException e) {
    }
    return type;
  }
  
  private void parseRunningLine(String[] parts) {
    // Handles both writer formats: "running:T:U" from writeServerRunningLine and
    // "running:T:app:0|1:U" from writeRunningLine. parts[1] is the write time and the last field
    // is the value written as uptime, matching the argument order the writers pass to
    // registerRunning. For the three-field form the debugger flag reads T, which is never "1", and
    // the preference stays null. Malformed lines are dropped.
    try {
      long uptime = Long.parseLong(parts[1]);
      boolean isDebuggerRunning = "1".equals(parts[parts.length - 2]);
      long timestamp = Long.parseLong(parts[parts.length - 1]);
      String preference = parts.length > 3 ? parts[2] : null;
    
      dailyStats.registerRunning(uptime, preference, isDebuggerRunning, timestamp);
    } catch (Exception e) {
    }
  }
  
  private void parseReloadLine(String[] parts) {
    try {
      long uptime = Long.parseLong(parts[1]);
      
      // Each field after the timestamp becomes its own one-element reload entry.
      for (int i = 2; i < parts.length; i++) {
        dailyStats.registerReload(uptime, new String[] {parts[i]});
      }
    } catch (Exception e) {
    }
  }
  
  private void parsePropertyLine(String[] parts) {
    try {
      // Needs four fields (plugininfo, time, key, value); shorter lines throw and are skipped. A
      // value containing a colon keeps only its first segment.
      long uptime = Long.parseLong(parts[1]);
      String key = parts[2];
      String value = parts[3];
    
      dailyStats.registerProperty(uptime, key, value);
    } catch (Exception e) {
    }
  }
  
  private void parseStatLine(MetricsStatistics$DailyStatType type, String[] parts) {
    try {
      long uptime = Long.parseLong(parts[1]);
      int value = Integer.parseInt(parts[2]);
    
      dailyStats.registerStat(uptime, type, value); 
    } catch (Exception e) {
    }
  }

  private boolean isStatisticsFile(final String filename) {
    // Both the prefix/suffix test and the date-pattern parse must pass for a name to count.
    if (filename.startsWith("javarebel_") && filename.endsWith(".stats")) {
      try {
        getDailyUpdateFileFormat().parse(filename);
        return true;
      }
      catch (ParseException e) {
        // ignore
      }
    }
    return false;
  }

  private void readDailyStatistics(final File baseDir) {
    String[] list = baseDir.list();
    // Reads every daily file that survived cleaning, in whatever order list() returns.
    for (int i = 0; i < list.length; i++) {
      String filename = list[i];
      if (isStatisticsFile(filename)) {
        initDailyStatistics(new File(baseDir, filename));
      }
    }
  }

  private void cleanOlderStatistics(final File baseDir) {
    String[] filenames = baseDir.list();
    List statsFiles = new ArrayList();
    for (int i = 0; i < filenames.length; i++) {
      String fileName = filenames[i];
      if (isStatisticsFile(fileName)) {
        statsFiles.add(fileName);
      }
    }
    // With zero-padded yyyyMMdd names, alphabetical order is also date order.
    Collections.sort(statsFiles);
    
    // Deletes all but the last seven names; with ten files, indexes 0 to 2 go. With seven or fewer
    // the loop does not run. A delete that returns false is passed over silently.
    for (int i = 0; i < statsFiles.size() - 7; i++) {
      try {
        if (new File(baseDir, (String) statsFiles.get(i)).delete()) {
          log.info("Deleted old statistics file '{}'", statsFiles.get(i));
        }
      } catch (Exception e) {
        log.trace("Deleting '" + statsFiles.get(i) + "' failed", e);
      }
    }
  }

  private void readReloads(final File currentFile) {
    // 32 MB
    if (currentFile.length() > 33554432L) {
      log.warn("Failed to read statistics from {} - file too large", currentFile);
      return;
    }
    log.info("Read statistics from {}", currentFile);
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile), UTF_8));
      try {
        redeployCountThisHeartbeatInterval = 0;
        String line;
        while ((line = r.readLine()) != null) {
          // A single field is a bare reload timestamp written with a null prefix, or the exact
          // text "--- heartbeat ---". "remoteSync:T" is a remote sync. Any other line is ignored.
          String[] parts = line.split(":");
          if (parts.length == 1) {
            if ("--- heartbeat ---".equals(line)) {
              redeployCountThisHeartbeatInterval = 0;
              continue;
            }
            // Counts every single-field line after the last exact heartbeat marker, including
            // lines whose timestamp fails to parse.
            redeployCountThisHeartbeatInterval++;
            long timestamp = parseReloadTimestamp(line);
            if (timestamp != -1) {
              dailyStats.registerReload(timestamp, DailyStats$StatsType.LASTSEEN);
            }
          } else if (parts.length == 2 && "remoteSync".equals(parts[0])) {
            parseRemoteSyncTimestamp(parts[1]);
          }
        }
      }
      finally {
        r.close();
      }
    }
    catch (IOException e) {
      log.error(e.getMessage(), e);
    }
    // Whole days between the first and last saved reloads, found by integer division; 36 hours
    // gives 1. The divisor, 86,400,000, fits in an int.
    historyLengthInDays = (int) ((lastSavedRedeploy - firstSavedRedeploy) / (1000 * 60 * 60 * 24));
  }
  
  private void initDailyStatistics(final File file) {
    log.info("Read daily statistics from {}", file);
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
      try {
        redeployCountThisHeartbeatInterval = 0;
        String line;
        while ((line = r.readLine()) != null) {
          String[] parts = line.split(":");
          // Dispatches on the first field; unknown line kinds are ignored, and each parser drops
          // malformed lines itself.
          if ("startup".equals(parts[0])) {
            parseStartupLine(parts);
          } else if ("plugininfo".equals(parts[0])) {
            parsePropertyLine(parts);
          } else if ("running".equals(parts[0])) {
            parseRunningLine(parts);
          } else if ("reload".equals(parts[0])) {
            parseReloadLine(parts);
          } else if ("reloadable-classes".equals(parts[0])) {
            parseStatLine(MetricsStatistics$DailyStatType.RELOADABLE_CLASSES, parts);
          } else if ("max-memory-used".equals(parts[0])) {
            parseStatLine(MetricsStatistics$DailyStatType.MAX_MEMORY_USED, parts);
          }
        }
      }
      finally {
        r.close();
      }
    }
    catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  public void writeAndRegisterReloadTime(boolean assumeCurrent) {
    // A new reload is inside both windows by definition, so every counter is incremented without a
    // date check.
    long timestamp = writeReloadTimestampToStats();
    dailyStats.registerReload(timestamp, assumeCurrent ? DailyStats$StatsType.CURRENT : DailyStats$StatsType.LEGACY);
    lastRedeployTime = timestamp;
    redeploys.add(vo.a(timestamp));
    redeployCountLast30Days++;
    redeployCountLast365Days++;
    redeployCountThisHeartbeatInterval++;
    if (firstLocalReloadTimestamp == 0)
      firstLocalReloadTimestamp = timestamp;
  }

  public void writeAndRegisterRemoteSync() {
    // Written to both files: the long history feeds the totals, and the daily file feeds the
    // per-day stats.
    long time = writeLongHistory("remoteSync", new String[0]);
    writeDailyLine("remoteSync", new String[0]);
    remoteSyncs.add(vo.a(time));
    remoteSyncCountLast30Days++;
    remoteSyncCountLast365Days++;
  }

  private long writeReloadTimestampToStats() {
    return writeLongHistory(null, new String[0]);
  }

  
  public void updateAppInfo() {
    final long now = System.currentTimeMillis();
    // get current static stats
    if (lastAppSizeSavedTimestamp > 0 || startupTime + 1000 * 60 * 5 < now) {
      // Uses totalMemory, the heap currently reserved, unlike writeStartup, which uses maxMemory;
      // 268435456 bytes gives 256.
      final int maxMemory = (int)(Runtime.getRuntime().totalMemory() / 1024 / 1024);  // in MB
      // A line is written only when registerStat returns true.
      if (dailyStats.registerStat(now, MetricsStatistics$DailyStatType.MAX_MEMORY_USED, maxMemory)) {
        writeDailyLine("max-memory-used", new String[] {Integer.toString(maxMemory)});
      }
      // The class count is written only if it was last changed before the previous save time, and
      // registerStat accepts it.
      if (reloadableClassesTimestamp < lastAppSizeSavedTimestamp && dailyStats.registerStat(now, MetricsStatistics$DailyStatType.RELOADABLE_CLASSES, reloadableClasses)) {
        writeDailyLine("reloadable-classes", new String[] {Integer.toString(reloadableClasses)});
      }
      lastAppSizeSavedTimestamp = now;
    }
  }

  public void writeHeartbeat() {
    writeLongHistory("--- heartbeat ---", new String[0]);
    // The counter is reset after the marker is written, so it covers only reloads since this
    // heartbeat.
    redeployCountThisHeartbeatInterval = 0;
  }

  public void writeStartup(boolean isLegacy) {
    final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024 / 1024);  // in MB
    // Produces "startup:T:F:H", the layout parseStartupLine expects. It is registered under
    // startupTime, not T.
    writeDailyLine("startup", new String[] {isLegacy ? "0" : "1", Integer.toString(maxMemory)});  
    dailyStats.registerStartup(startupTime, isLegacy ? DailyStats$StatsType.LEGACY : DailyStats$StatsType.CURRENT);
    dailyStats.registerStat(startupTime, MetricsStatistics$DailyStatType.MAX_HEAP_SIZE, maxMemory);
  }

  private void writePropertyLine(String name, String value) {
    String existing = (String) dailyStats.getForToday().getProperties().get(name);
    // Skips writing when today's stored value is already equal, so a repeated property adds only
    // one line per day.
    if (existing != null && existing.equals(value)) {
      return;
    }
    long timestamp = writeDailyLine("plugininfo", new String[] {name, value});
    dailyStats.registerProperty(timestamp, name, value);
  }
  
  private void writeServerRunningLine(long uptime) {
    long timestamp = writeDailyLine("running", new String[] {Long.toString(uptime)});
    dailyStats.registerRunning(timestamp, null, false, uptime);
  }
  
  private void writeRunningLine(String app, boolean debugger, long uptime) {
    long timestamp = writeDailyLine("running", new String[] {app, debugger ? "1": "0", Long.toString(uptime)} );
    dailyStats.registerRunning(timestamp, app, debugger, uptime);
  }

  public void writeReloadLine(String[] pparts) {
    long timestamp = writeDailyLine("reload", pparts);
    dailyStats.registerReload(timestamp, pparts);
  }
  
  private long writeLongHistory(final String line, String[] parts) {
    return writeLine(getStatsFileName(), line, parts);
  }
  
  private long writeDailyLine(final String line, String[] parts) {
    // The file name comes from startupTime, not the current time, so a run that passes midnight
    // keeps writing to its start-day file.
    return writeLine(getDailyUpdateFileFormat().format(vo.a(startupTime)), line, parts);
  }


  private long writeLine(final String fileName, final String line, final String[] parts) {
    // The line is prefix:T:part1:part2 with a trailing newline, or just T:... when line is null.
    // For example, "reload" with {"A","B"} gives "reload:T:A:B". The timestamp is returned even
    // when writing is disabled or fails.
    long timestamp = System.currentTimeMillis();
    StringBuffer l = new StringBuffer();
    if (line != null) {
      l.append(line).append(":");
    }
    l.append(timestamp);
    for (int i = 0; i < parts.length; i++)
      l.append(":").append(parts[i]);
    l.append("\n");
    internalWriteLine(fileName, l.toString());
    return timestamp;
  }

  
  private void internalWriteLine(final String fileName, final String line) {
    if (!writingEnabled) {
      return;
    }

    File statsFile = new File(baseDir, fileName);
    try {
      // Opens in append mode and closes after each line; IOException is logged, not thrown.
      Writer fw = new OutputStreamWriter(new FileOutputStream(statsFile, true), UTF_8);
      try {
        fw.write(line);
      }
      finally {
        fw.close();
      }
    }
    catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  private boolean isWithin30Days(final long now, final long timestamp) {
    // The long literals keep the product out of int range; 365 days is 31,536,000,000 ms, above
    // Integer.MAX_VALUE.
    return now - timestamp < 1000l * 60l * 60l * 24l * 30l;
  }

  private boolean isWithin365Days(final long now, final long timestamp) {
    return now - timestamp < 1000l * 60l * 60l * 24l * 365l;
  }

  // Accessors used by the stats listener classes

  static void _access$000(RedeployStats stats, String name, String value) {
    // These static methods give the listener classes access to private members; each one only
    // forwards to a member or sets one.
    stats.writePropertyLine(name, value);
  }

  static long _access$100(RedeployStats stats) {
    return stats.startupTime;
  }

  static void _access$200(RedeployStats stats, long uptime) {
    stats.writeServerRunningLine(uptime);
  }

  static long _access$302(RedeployStats stats, long lastAppSizeSavedTimestamp) {
    stats.lastAppSizeSavedTimestamp = lastAppSizeSavedTimestamp;
    return lastAppSizeSavedTimestamp;
  }

  static void _access$400(RedeployStats stats, String app, boolean debugger, long uptime) {
    stats.writeRunningLine(app, debugger, uptime);
  }

  static int _access$508(RedeployStats stats) {
    // Post-increment returns the count from before the increment.
    return stats.reloadableClasses++;
  }

  /**
   * Returns the value just assigned, as an assignment expression would.
   */
  static long _access$602(RedeployStats stats, long reloadableClassesTimestamp) {
    stats.reloadableClassesTimestamp = reloadableClassesTimestamp;
    return reloadableClassesTimestamp;
  }

}
