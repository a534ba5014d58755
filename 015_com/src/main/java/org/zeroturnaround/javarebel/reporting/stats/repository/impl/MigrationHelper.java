/*
 * Migrates plain-text statistics files under a base directory into a StatisticsRepository. migrate
 * first reads every per-day file named by the date pattern, then the single javarebel.stats reload
 * log, and then commits the repository. Each file that was opened is queued in toDelete, and the
 * queued files are deleted only after a successful commit. The per-day parsers write daily fields
 * for the day taken from the file name, while the reload log also sets totals and first and last
 * timestamps as common fields.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class MigrationHelper {

  /**
   * Used only for remote sync lines, where the day is epoch millis divided by this value, so
   * 172800000 gives day 2.
   */
  private final static long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

  /**
   * A heartbeat line in the reload log resets the count of reloads since the last heartbeat.
   */
  public static final String HEARTBEAT_LINE = "--- heartbeat ---";
  public static final String STARTUP_LINE = "startup";
  public static final String RUNNING_LINE = "running";
  public static final String RELOAD_LINE = "reload";
  public static final String PROPERTY_LINE = "plugininfo";
  public static final String REMOTE_SYNC_LINE = "remoteSync";

  public static final String RELOADABLE_CLASSES = "reloadable-classes";
  public static final String MAX_MEMORY_USED = "max-memory-used";

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  private final StatisticsRepository repository;
  private final File rebelBase;
  private final List<File> toDelete = new ArrayList<>();
  /**
   * The pattern quotes the prefix and suffix as literals, so only the yyyyMMdd digits are parsed,
   * in the zone from Time.timeZone().
   */
  private final SimpleDateFormat dateFormat;

  public MigrationHelper(StatisticsRepository repository, File rebelBase) {
    this.repository = repository;
    this.rebelBase = rebelBase;
    this.dateFormat = getDailyUpdateFileFormat();
  }

  private SimpleDateFormat getDailyUpdateFileFormat() {
    SimpleDateFormat dateFormat = new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'", Locale.US);
    dateFormat.setTimeZone(Time.timeZone());
    return dateFormat;
  }

  public void migrate() {
    readDailyStatistics(rebelBase);
    readReloads(new File(rebelBase, "javarebel.stats"));

    // If the commit fails, the source files stay on disk and toDelete keeps its entries.
    if (repository.commit()) {
      for (File file : toDelete) {
        if (!file.delete()) {
          log.warn("Failed to delete file {}", file);
        }
      }
      toDelete.clear();
    } else {
      log.error("Failed to migrate metrics statistics");
    }
  }

  private void readDailyStatistics(File baseDir) {
    String[] filenames = baseDir.list();
    // File.list returns null when the path is not a directory or cannot be read, and then nothing
    // is migrated from daily files.
    if (filenames == null) {
      return;
    }
    for (String filename : filenames) {
      Date d = parseStatisticFilename(filename);

      if (d != null) {
        initDailyStatistics(new File(baseDir, filename), StatisticsTime.getDayIdFromUTCTime(d.getTime()));
      }
    }
  }

  private Date parseStatisticFilename(String filename) {
    // The prefix and suffix check skips other files before parsing, and a name whose digits do not
    // parse is also skipped as null.
    if (filename.startsWith("javarebel_") && filename.endsWith(".stats")) {
      try {
        return dateFormat.parse(filename);
      } catch (ParseException e) {
        // ignore
      }
    }
    return null;
  }

  private void initDailyStatistics(File statsFile, long day) {
    try {
      // The stream is opened outside the inner try, so a file that cannot be opened is logged and
      // never queued for deletion.
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(statsFile), StandardCharsets.UTF_8));
      try {
        String line;
        Map<String, String> properties = new HashMap<>();

        while ((line = reader.readLine()) != null) {
          // split drops trailing empty fields, and s[0] is the line's tag. Tags that are not
          // listed are ignored.
          String[] s = line.split(":");
          if (STARTUP_LINE.equals(s[0])) {
            parseStartupLine(s, day);
          } else if (PROPERTY_LINE.equals(s[0])) {
            parsePropertyLine(s, properties);
          } else if (RUNNING_LINE.equals(s[0])) {
            parseRunningLine(s, day);
          } else if (RELOAD_LINE.equals(s[0])) {
            parseReloadLine(s, day);
          } else if (RELOADABLE_CLASSES.equals(s[0])) {
            parseStatLine(DailyFieldId.RELOADABLE_CLASSES_COUNT, s, day);
          } else if (MAX_MEMORY_USED.equals(s[0])) {
            parseStatLine(DailyFieldId.MAX_MEMORY_USED, s, day);
          }
        }

        // Properties from all plugininfo lines of the file go in together, and a later key
        // overwrites an earlier one.
        repository.setDailyProperties(day, properties);
      } finally {
        reader.close();
        // The file is queued even when reading stops partway through with an exception.
        toDelete.add(statsFile);
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  private void parseReloadLine(String[] s, long day) {
    // Counts every field after the first two, so "reload:a:b:c:d" adds 5 - 2 = 3.
    int reloadCount = s.length - 2;
    repository.incrementDailyField(day, DailyFieldId.TRACKED_RELOAD_COUNT, (long) reloadCount);
  }

  private void readReloads(File statsFile) {
    // files over 32 MiB are skipped
    if (statsFile.length() > 0x02000000) {
      log.warn("Failed to read statistics from {} - file too large", statsFile);
      return;
    }
    log.info("Read statistics from {}", statsFile);

    // These start values are stored unchanged when the log holds no valid reload or sync entries.
    long latestReloadTimestamp = Long.MIN_VALUE;
    long latestRemoteSyncTimestamp = Long.MIN_VALUE;
    long earliestReloadTimestamp = Long.MAX_VALUE;
    long reloadCount = 0;
    int fileReloadCount = 0;
    int dailyReloadCount = 0;

    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(statsFile), StandardCharsets.UTF_8));
      // -1 means no day has been seen yet, so the first reload line never flushes a count.
      long currentDayId = -1;

      try {
        String line;

        while ((line = reader.readLine()) != null) {
          String[] s = line.split(":");
          if (s.length == 1) {
            if (HEARTBEAT_LINE.equals(line)) {
              fileReloadCount = 0;
            } else {
              // This per-heartbeat count also includes lines whose timestamp does not parse,
              // whereas reloadCount only counts valid timestamps.
              fileReloadCount++;
              long timestamp = parseReloadTimestamp(line);
              long dayTimestamp = StatisticsTime.getDayIdFromUTCTime(timestamp);
              // Reloads are summed per run of the same day and flushed when the day changes. If a
              // day recurs later in the file, the increments add up.
              if (currentDayId != dayTimestamp) {
                if (currentDayId != -1) {
                  repository.incrementDailyField(currentDayId, DailyFieldId.RELOAD_COUNT, dailyReloadCount);
                  dailyReloadCount = 0;
                }
                currentDayId = dayTimestamp;
              }

              if (timestamp != -1) {
                latestReloadTimestamp = Math.max(latestReloadTimestamp, timestamp);
                earliestReloadTimestamp = Math.min(earliestReloadTimestamp, timestamp);
                reloadCount++;
                dailyReloadCount++;
              }
            }
          } else if (s.length == 2) {
            if (REMOTE_SYNC_LINE.equals(s[0])) {
              // An unparsable value gives -1, which parseRemoteSyncTimestamp ignores but which
              // still raises the latest timestamp from Long.MIN_VALUE to -1.
              long timestamp = parseLong(s[1]);
              parseRemoteSyncTimestamp(timestamp);
              latestRemoteSyncTimestamp = Math.max(latestRemoteSyncTimestamp, timestamp);
            }
          }
        }
        // Flushes the count for the last day seen, which no later day change would write.
        if (currentDayId != -1) {
          repository.incrementDailyField(currentDayId, DailyFieldId.RELOAD_COUNT, dailyReloadCount);
        }

      } finally {
        reader.close();
        toDelete.add(statsFile);
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }

    // These common fields are set, not incremented, and they are written even after an
    // IOException, using the counts gathered up to that point.
    repository.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, fileReloadCount);
    repository.setCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, reloadCount);
    repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, earliestReloadTimestamp);
    repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, latestReloadTimestamp);
    repository.setCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP, latestRemoteSyncTimestamp);
  }

  private void parseRemoteSyncTimestamp(long timestamp) {
    if (timestamp < 0) {
      return;
    }
    repository.incrementDailyField(timestamp / MILLIS_PER_DAY, DailyFieldId.REMOTE_SYNC_COUNT, 1);
    repository.incrementCommonField(CommonFieldId.TOTAL_RESYNC_COUNT, 1);
  }

  private long parseReloadTimestamp(String s) {
    long timestamp = parseLong(s);
    // Every negative value collapses to -1, the one sentinel that the caller checks.
    if (timestamp < 0) {
      return -1;
    }
    return timestamp;
  }

  private long parseLong(String s) {
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      // ignore
    }
    // -1 stands for any non-numeric input, so it cannot be told apart from a literal "-1".
    return -1;
  }

  private void parseStatLine(DailyFieldId daily, String[] s, long day) {
    // Needs at least three fields. The stored value is the larger of the new count and the day's
    // current value, which defaults to 0.
    long count = parseLong(s[2]);
    long currentdayCount = repository.getDailyField(day, daily, 0L);
    repository.setDailyField(day, daily, Math.max(currentdayCount, count));
  }

  private void parseStartupLine(String[] s, long day) {
    // A startup line needs three fields to count. An optional fourth field must be an integer, or
    // parseInt throws NumberFormatException.
    if (s.length < 3) {
      return;
    } else {
      repository.incrementDailyField(day, DailyFieldId.STARTUP_COUNT, 1);
      if (s.length > 3) {
        int size = Integer.parseInt(s[3]);
        repository.setDailyField(day, DailyFieldId.MAX_HEAP_SIZE,
          Math.max(size, repository.getDailyField(day, DailyFieldId.MAX_HEAP_SIZE, size)));
      }
    }
  }

  private void parseRunningLine(String[] s, long day) {
    // The last field is scaled by 1000, so 12 adds 12000, and an unparsable value adds -1000.
    // Lines with more than three fields count as deploys, and the rest count as startups.
    long runningTime = parseLong(s[s.length - 1]);
    if (s.length > 3) {
      repository.incrementDailyField(day, DailyFieldId.DEPLOY_COUNT, 1);
      repository.incrementDailyField(day, DailyFieldId.TOTAL_DEPLOY_TIME, runningTime * 1000L);
    } else {
      repository.incrementDailyField(day, DailyFieldId.TRACKED_STARTUP_COUNT, 1);
      repository.incrementDailyField(day, DailyFieldId.TOTAL_STARTUP_TIME, runningTime * 1000L);
    }
  }

  private void parsePropertyLine(String[] s, Map<String, String> map) {
    // The key is field 2 and the value is field 3 or empty. Anything after a further colon is
    // dropped by the split.
    map.put(s[2], s.length > 3 ? s[3] : "");
  }
}
