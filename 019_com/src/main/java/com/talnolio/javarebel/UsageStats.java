/*
 * Keeps a stats file of start timestamps, one decimal millisecond value per line, mixed with
 * heartbeat marker lines, and derives counters from it when the class initializes. Loading counts
 * the entries, the starts within 30 and 365 days, the history length in days and the lines since
 * the last heartbeat. writeStartTimestamp and writeHeartbeat append to the same file. If no file
 * location can be created, statsDisabled turns every append into a no-op.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Gathers and stores statistics about usage of JRebel.
 */
class UsageStats implements StatsFileNames {

  private static final Logger logger = LoggerFactory.getLogger("Core-Stat");

  static int recentCount30Days = 0;

  static int recentCount365Days = 0;

  static int heartbeatCount = 0;

  static int historyLengthDays = 0;

  static long firstTimestamp = 0;

  static long entryCount = 0;

  private static final boolean statsDisabled;

  private static final String HEARTBEAT_MARKER = "--- heartbeat ---";

  static {
    File statsFile = getStatsFile();
    if (statsFile != null && statsFile.exists()) {
      loadStats(statsFile);
    }
    // Set after loading, so a null location disables appends for the life of the class. A file
    // that is missing but creatable is not disabled; the first append creates it.
    statsDisabled = statsFile == null;
  }

  /** Does nothing; calling it runs the static initializer. */
  static void init() {
  }

  /**
   * Returns a File representing javarebel.stats, or null if we couldn't create it.
   */
  private static File getStatsFile() {
    // Prefers a stats file next to the jar when one already exists; otherwise it falls back to the
    // user config directory, creating that directory if needed.
    File jarFileLoc = RebelJarUtil.getRebelJarPath();
    File statFile = new File(jarFileLoc.getParentFile(), STATS_FILE_NAME);
    if (!statFile.exists()) {
      File dir = RebelEnvironment.getUserConfigDir();
      if (!dir.exists() && !dir.mkdirs()) {
        logger.log(new StringBuilder()
            .append("could not create directory for statistics (").append(dir).append("), ")
            .append("disabling statistics writing").toString());
        return null;
      }
      statFile = new File(dir, STATS_FILE_NAME);
    }
    return statFile;
  }

  private static void loadStats(File statsFile) {
    List lines = new ArrayList();

    BufferedReader r = null;
    try {
      r = new BufferedReader(new FileReader(statsFile));
      String line;
      // heartbeatCount ends as the number of non-marker lines after the last heartbeat marker;
      // marker lines are kept out of the entry list.
      heartbeatCount = 0;
      while ((line = r.readLine()) != null) {
        if (line.startsWith(HEARTBEAT_MARKER)) {
          heartbeatCount = 0;
        } else {
          heartbeatCount++;
          lines.add(line);
        }
      }
    } catch (FileNotFoundException e) {
      logger.error(e);
    } catch (IOException e) {
      logger.error(e);
    } finally {
      try {
        if (r != null) {
          r.close();
        }
      } catch (IOException e) {
        logger.error(e);
      }
    }

    entryCount = lines.size();

    firstTimestamp = 0L;
    // History length needs at least two entries and uses integer division. For example, 36 hours
    // (129,600,000 ms) between the first and last entry gives 1 day.
    if (lines.size() > 1) {
      try {
        long firstTst = Long.parseLong((String) lines.get(0));
        long lastTst = Long.parseLong((String) lines.get(lines.size() - 1));
        firstTimestamp = firstTst;
        historyLengthDays = (int) ((lastTst - firstTst) / (24 * 60 * 60 * 1000));
      } catch (NumberFormatException e) {
        logger.error(e);
        historyLengthDays = 0;
      }
    }

    long now = System.currentTimeMillis();
    for (Iterator iter = lines.iterator(); iter.hasNext();) {
      String curLine = (String) iter.next();
      long entry = 0;
      try {
        entry = Long.parseLong(curLine);
      } catch (NumberFormatException e) {
        if (logger.isTraceEnabled()) {
          logger.errorTrace(e);
        }
        continue;
      }

      // The long casts keep the 30- and 365-day spans from overflowing int; lines that are not
      // numbers are skipped here.
      if (((now - entry) < (long) 30 * 24 * 60 * 60 * 1000)) {
        recentCount30Days++;
      }
      if ((now - entry) < (long) 365 * 24 * 60 * 60 * 1000) {
        recentCount365Days++;
      }
    }
  }

  static void writeStartTimestamp() {
    UsageStats.appendLine(System.currentTimeMillis() + "\n");
  }

  public static void writeHeartbeat() {
    UsageStats.appendLine(HEARTBEAT_MARKER + "\n");
    // Resets the in-memory count to match the fresh marker at the end of the file.
    heartbeatCount = 0;
  }

  private static void appendLine(String line) {
    if (statsDisabled) {
      return;
    }

    File statFile = UsageStats.getStatsFile();

    FileWriter w = null;
    try {
      // Opens in append mode, so each call adds to the end of the file and then closes it.
      w = new FileWriter(statFile, true);
      w.write(line);
    } catch (IOException e) {
      logger.error(e);
    } finally {
      if (w != null) {
        try {
          w.close();
        } catch (IOException e) {
          logger.error(e);
        }
      }
    }
  }
}
