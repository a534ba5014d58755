/*
 * Counts class reloads in a stats file that holds one millisecond timestamp per line, with
 * heartbeat marker lines between them. Class initialisation reads the file once into the static
 * counters. After that, a daemon thread appends a timestamp at most once per five-second sleep,
 * prompted by StatsClassListener setting reloadPending. The constructor registers the listener but
 * does not start the thread, so callers must call start().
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

import org.zeroturnaround.javarebel.ReloaderFactory;

public class UsageStatistics extends Thread implements StatsFileNames {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");

  private static int countLastMonth;
  private static int countLastYear;
  private static int linesSinceHeartbeat;
  private static int daysSpan;
  private static long firstTimestamp;
  private static long totalEntries;
  
  private volatile boolean reloadPending;

  public static long getFirstTimestamp() {
    return firstTimestamp;
  }

  public static long getTotalEntries() {
    return totalEntries;
  }
  
  public static long getLinesSinceHeartbeat() {
    return linesSinceHeartbeat;
  }
  
  public static int getCountLastMonth() {
    return countLastMonth;
  }

  public static int getCountLastYear() {
    return countLastYear;
  }
  
  public static int getDaysSpan() {
    return daysSpan;
  }
  
  private static File getStatsFile() {
    File jarDir = ClassPathUtil.getRebelJarPath().getParentFile();
    File statsFile = new File(jarDir, "javarebel.stats");
    // falls back to the user data directory when no stats file sits next to the jar
    if (!statsFile.exists()) {
      File confDir = RebelEnvironment.getUserRebelHomeDir();
      RebelFileUtil.ensureDirectory(confDir);
      statsFile = new File(confDir, "javarebel.stats");
    }
    return statsFile;
  }
  
  static {
    File statsFile = getStatsFile();
    if (statsFile.exists()) {
      loadStats(statsFile);      
    }
  }
  
  public UsageStatistics() {
    // Daemon, so this endless loop never keeps the JVM from exiting.
    setDaemon(true);
    ReloaderFactory.getInstance().addClassReloadListener(new StatsClassListener(this));
  }
  
  public void run() {
    while (true) {
      try {
        Thread.sleep(5000);
        // Several reloads within one sleep collapse into a single line; countLastMonth and
        // countLastYear are not updated here, only at load.
        if (reloadPending) {
          writeTimestamp();
          totalEntries++;
          linesSinceHeartbeat++;
          reloadPending = false;          
        }
      } catch (InterruptedException ex) {
        // An interrupt ends the thread for good.
        CORE_LOG.error(ex);
        return;
      }
    }
  }
  
  private static void loadStats(File statsFile) {
    List lines = new ArrayList();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(statsFile));
      String line;
      linesSinceHeartbeat = 0;
      while (null != (line = reader.readLine())) {
        // Heartbeat lines are not entries: each one restarts the count of entries after the last
        // heartbeat, and none is included in totalEntries.
        if (line.startsWith("--- heartbeat ---")) {
          linesSinceHeartbeat = 0;
          continue;
        }
        linesSinceHeartbeat++;
        lines.add(line);
      }
    } catch (FileNotFoundException ex) {
      CORE_LOG.error(ex);
    } catch (IOException ex) {
      CORE_LOG.error(ex);
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (IOException ex2) {
        CORE_LOG.error(ex2);
      }
    }    
    totalEntries = lines.size();
    firstTimestamp = 0;
    // With a single entry, firstTimestamp stays 0 and daysSpan is not set.
    if (lines.size() > 1) {
      try {
        long first = Long.parseLong((String)lines.get(0));
        long last = Long.parseLong((String)lines.get(lines.size() - 1));
        // Both ends are parsed before either field is set, so a bad first or last line leaves
        // firstTimestamp at 0.
        firstTimestamp = first;
        // Example: a last - first of 172,800,000 ms divides to 2 days; partial days are dropped.
        daysSpan = (int)  ((last - first)/(1000*60*60*24));  // div millisec per day        
      } catch (NumberFormatException ex) {
        CORE_LOG.error(ex);
        daysSpan = 0;
      }
    }
    
    long nowTime = System.currentTimeMillis();
    Iterator eIter = lines.iterator();
    while (eIter.hasNext()) {
      long reloadTime;
      String reloadTimeStr = (String)eIter.next();
      try {
        reloadTime = Long.parseLong(reloadTimeStr);
      } catch (NumberFormatException e) {
        if (LogSettings.isTraceEnabled()) CORE_LOG.trace(e.toString(), e);
        // Non-numeric lines still count in totalEntries but are skipped in the month and year
        // tallies.
        continue;
      }
      // The long literal matters here: 30 days is 2,592,000,000 ms, which is beyond int range.
      if (nowTime - reloadTime < 1000L*60*60*24*30) { // milliseconds in 30 days
        ++countLastMonth;
      }
      if (nowTime - reloadTime < 1000L*60*60*24*365) { // milliseconds in 365 days
        ++countLastYear;
      }
    }
  }
  
  private static void writeTimestamp() {
    appendLine(System.currentTimeMillis() + "\n");
  }
  
  /**
   * Resets the count both in the file and in memory, matching how loadStats reads the marker.
   */
  public static void markHeartbeat() {
    appendLine("--- heartbeat ---" + "\n");
    linesSinceHeartbeat = 0;
  }
  
  private static void appendLine(String line) {
    File statsFile = getStatsFile();
    FileWriter w = null;
    try {
      // The file is reopened in append mode for each line, so earlier entries are kept and nothing
      // stays open between writes.
      w = new FileWriter(statsFile, true);
      w.write(line);
    } catch (IOException ex) {
      CORE_LOG.error(ex);
    } finally {
      try {
        if (w != null) w.close();
      } catch (IOException ex2) {
        CORE_LOG.error(ex2);
      }
    }    
  }
  
  /**
   * Lets StatsClassListener set the volatile flag that the run loop polls; returns the value
   * written.
   */
  static boolean setReloadPending(UsageStatistics b, boolean reloadPending) {
    return b.reloadPending = reloadPending;
  }
}
