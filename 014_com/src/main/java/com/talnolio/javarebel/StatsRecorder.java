/*
 * Keeps an append-only stats file and, when the class initializes, summarizes it into static
 * counters. Bare timestamp lines from writeStartupEntry feed the redeploy counts, colon-separated
 * lines carry feature stats, and a heartbeat marker line resets the session count. Loading happens
 * once in the static initializer. The write methods all go through appendLine, which does nothing
 * when no stats file location could be set up.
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

import org.zeroturnaround.javarebel.FeatureStats;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Appends redeploy stats to a file and reads the counts back from it when loaded.
 */
class StatsRecorder implements StatsFileNames {
  
  private static final Logger LOG = LoggerFactory.getLogger("Core-Stat");
  
  private static final String HEARTBEAT_MARKER = "--- heartbeat ---";
  
  /**
   * Counts of bare-timestamp entries less than 30 and 365 days old, filled only by loadStats.
   */
  static int redeployCount30Days;
  static int redeployCount365Days;
  static int sessionEntryCount;
  /**
   * Whole days between the first and last bare entries; left at its default with fewer than two
   * entries.
   */
  static int historyLengthInDays;
  /**
   * Time of the first bare entry when there are at least two and both ends parse, else 0.
   */
  static long firstEntryTime;
  static long totalEntries;
  
  static int autoInitializers365Days;
  static int autoInitializers30Days;
  static int interfaceChanges365Days;
  static int interfaceChanges30Days;
  static int superClassChanges365Days;
  static int superClassChanges30Days;
  private static final boolean statsDisabled;
  
  static {
    File statsFile = getStatsFile();
    if (statsFile != null && statsFile.exists()) {
      loadStats(statsFile);
    }
    // Disabled only when no location could be prepared; a missing file just skips loading, and
    // later appends create it.
    statsDisabled = (statsFile == null);
  }
  
  static void ensureLoaded() {
    // calling this runs the static initializer
  }
  
  /**
   * Prefers an existing stats file beside the jar, else uses the user home directory, creating it
   * if needed; null only when that creation fails. It is recomputed on every append.
   */
  private static File getStatsFile() {
    File javaRebelJar = RebelJarUtil.getRebelJarPath();
    File statsFile = new File(javaRebelJar.getParentFile(), STATS_FILE_NAME);
    if (!statsFile.exists()) {
      File homeDir = RebelEnvironment.getUserRebelHomeDir();
      if (!homeDir.exists()) {
        if (!homeDir.mkdirs()) {
          LOG
              .log("could not create directory for statistics (" + homeDir + "), " +
                         "disabling statistics writing");
          return null;
        }
      }
      statsFile = new File(homeDir, STATS_FILE_NAME);
    }
    return statsFile;
  }
  
  /**
   * Loads stats from the statistics file. Sets appropriate static fields in this class
   */
  private static void loadStats(File statsFile) {
    List lines = new ArrayList();
    List featureStatsLines = new ArrayList();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(statsFile));
      String line;
      sessionEntryCount = 0;
      while ((line = reader.readLine()) != null) {
        // The marker resets the count, so afterwards sessionEntryCount holds only bare entries
        // after the last heartbeat.
        if (line.startsWith(HEARTBEAT_MARKER)) {
          sessionEntryCount = 0;
        } else if (line.lastIndexOf(":") != -1) {
          // the feature stats line looks like:
          // <timestamp>:<superclass-changed:0 | 1>:<interfaces-changed:0 | 1>:<num-automatic-field-initializers>
          featureStatsLines.add(line);
        } else {
          sessionEntryCount++;
          lines.add(line);
        }
      }
    } catch (FileNotFoundException e) {
      // Read errors are logged, and the lines read so far are still summarized.
      LOG.error(e);
    } catch (IOException e) {
      LOG.error(e);
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        LOG.error(e);
      }
    }
    
    totalEntries = lines.size();
    firstEntryTime = 0;
    // Two entries are needed for a span; e.g. first 0 and last 172,800,000 ms give 2 days, integer
    // division dropping partial days.
    if (lines.size() > 1) {
      try {
        long startTime = Long.parseLong((String) lines.get(0));
        long endTime = Long.parseLong((String) lines.get(lines.size() - 1));
        firstEntryTime = startTime;
        historyLengthInDays = (int) ((endTime - startTime) / (24 * 60 * 60 * 1000));
      } catch (NumberFormatException e) {
        LOG.error(e);
        historyLengthInDays = 0;
      }
    }
    
    long currTime = System.currentTimeMillis();
    // Unparsable lines are skipped; the age test is strict, so an entry exactly 30 days old counts
    // only toward 365.
    for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
      long timestamp;
      try {
        timestamp = Long.parseLong((String) iterator.next());
      } catch (NumberFormatException e) {
        if (LOG.isTraceEnabled()) {
          LOG.errorTrace(e);
        }
        continue;
      }
      if (isWithin30Days(currTime, timestamp)) {
        redeployCount30Days++;
      }
      if (isWithin365Days(currTime, timestamp)) {
        redeployCount365Days++;
      }
    }
    
    // See the format above
    for (Iterator iterator = featureStatsLines.iterator(); iterator.hasNext();) {
      long timestamp;
      boolean superClassChanged;
      boolean fieldChangesFlag;
      int numberApplicableAutofieldInitializers;
      try {
        // Example: "1000:1:0:3" gives four tokens: superclass changed, interfaces unchanged, 3
        // auto initializers; lines with fewer tokens are skipped.
        String[] tokens = ((String) iterator.next()).split(":");
        if (tokens.length < 4) continue;
        timestamp = Long.parseLong(tokens[0]);
        superClassChanged = Integer.parseInt(tokens[1]) == 1;
        fieldChangesFlag = Integer.parseInt(tokens[2]) == 1;
        numberApplicableAutofieldInitializers = Integer.parseInt(tokens[3]);
      } catch (NumberFormatException e) {
        if (LOG.isTraceEnabled()) {
          LOG.errorTrace(e);
        }
        continue;
      }

      // An entry within 30 days also falls within 365, so it adds to both sets; counters only
      // grow, relying on a single load.
      if (isWithin30Days(currTime, timestamp)) {
        if (superClassChanged) {
          superClassChanges30Days++;
        }
        if (fieldChangesFlag) {
          interfaceChanges30Days++;
        }
        autoInitializers30Days += numberApplicableAutofieldInitializers;
      }
      if (isWithin365Days(currTime, timestamp)) {
        if (superClassChanged) {
          superClassChanges365Days++;
        }
        if (fieldChangesFlag) {
          interfaceChanges365Days++;
        }
        autoInitializers365Days += numberApplicableAutofieldInitializers;
      }
    }
  }
  
  static void writeStartupEntry() {
    appendLine(System.currentTimeMillis() + "\n");
  }
  
  public static void writeHeartbeat() {
    appendLine(HEARTBEAT_MARKER + "\n");
    // Matches what loadStats would compute right after the marker.
    sessionEntryCount = 0;
  }
  
  static void writeFeatureStats(FeatureStats statArg) {
    // Builds ":<superclass>:<interfaces>:<count>\n"; prefixing the timestamp gives the four-token
    // line loadStats parses.
    StringBuffer sb = new StringBuffer();
    sb.append(":");
    sb.append(statArg.isSuperClassChanged() ? "1" : "0");
    sb.append(":");
    sb.append(statArg.isInterfacesChanged() ? "1" : "0");
    sb.append(":");
    sb.append(statArg.getNumAutoFieldInitializers());
    sb.append("\n");
    
    appendLine(System.currentTimeMillis() + sb.toString());
  }
  
  private static void appendLine(String line) {
    // Dropped silently when disabled; otherwise each call opens the file in append mode and closes
    // it in finally.
    if (statsDisabled) return;
    File statsFile = getStatsFile();
    FileWriter writer1 = null;
    try {
      writer1 = new FileWriter(statsFile, true);
      writer1.write(line);
    } catch (IOException e) {
      LOG.error(e);
    } finally {
      if (writer1 != null) {
        try {
          writer1.close();
        } catch (IOException e1) {
          LOG.error(e1);
        }
      }
    }
  }
  
  private static boolean isWithin30Days(long currTime, long timestamp) {
    // The L suffix keeps the product in long; 30 days is 2,592,000,000 ms, beyond int range.
    return currTime - timestamp < 30L * 24 * 60 * 60 * 1000;
  }
  
  private static boolean isWithin365Days(long currTime, long timestamp) {
    // 365 days is 31,536,000,000 ms.
    return currTime - timestamp < 365L * 24 * 60 * 60 * 1000;
  }
}
