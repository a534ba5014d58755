/*
 * Tracks this JVM's log files on disk and deletes older ones once the total size passes 1 GiB or a
 * file is older than 30 days. The constructor scans the given files, keeps those whose header
 * carries the current JVM id, prunes, and then publishes itself as the static instance. Finished
 * files go into a newest-first sorted set, used for pruning, and into an id map, used for lookups.
 * The log being written goes only into the map, so pruning never counts or deletes it. A listener
 * hears of each file as it starts or finishes.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LogFile;
import com.talnolio.javarebel.internalsdk.LogFileListener;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Class that contains logic about what log files are available and valid.
 */
public class LogFileManager {

  //
  // private constants
  //

  private static final RebelLogger LOG = RebelLogger.getInstance("Core-Log");

  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  private static final long SIZE_LIMIT = 1024 * 1024 * 1024;

  /**
   * The 1000L makes the product long: 30 days in milliseconds is 2592000000, which exceeds the int
   * range.
   */
  private static final long TIME_LIMIT = 1000L * 60 * 60 * 24 * 30;
  
  //
  // private static fields
  //

  private static LogFileManager instance;

  //
  // private final fields
  //

  /**
   * A list of available log files at start.
   */
  private final Collection<LogFileEntry> logFiles = new TreeSet<LogFileEntry>();

  /**
   * A map of available log files by their ids.
   */
  private final Map<String, LogFileEntry> logFilesById = Collections.synchronizedMap(new HashMap<String, LogFileEntry>());


  //
  // private fields
  //

  /** A listener that will hear about log file events. */
  private volatile LogFileListener listener = new NoOpLogFileListener();

  //
  // getters and setters
  //

  public static LogFileManager getInstance() {
    // Null until the constructor has finished.
    return instance;
  }

  //
  // Constructors
  //
  
  public LogFileManager(File[] logFiles) {
    // Only files whose header carries JvmId.jvmId are kept. An unreadable file is
    // logged and skipped, so the scan continues past it.
    for (int i = 0; i < logFiles.length; i++) {
      File logFile = logFiles[i];
      try {
        LogFileEntry logFileEntry = new LogFileEntry(logFile);
        if (JvmId.jvmId.equals(logFileEntry.header.jvmId)) {
          registerLogFile(logFileEntry);
          if (LOG.isTraceEnabled()) {
            LOG.trace("Found; " + logFileEntry);
          }
        } else {
          LOG.info("Wrong JVM ID found in " + logFileEntry);
        }
      } catch (Exception e) {
        LOG.error("Failed to read '" + logFile + "'", e);
      }
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("Found " + this.logFiles.size() + " log files from the disk.");
      LOG.info("Total log file size limit: " + SIZE_LIMIT + ", time limit: " + TIME_LIMIT + " ms");
    }

    cleanUp();
    
    // Set last, so getInstance() only ever returns an instance whose startup files are already
    // pruned.
    instance = this;
  }

  //
  // public methods
  //

  public void addLogFile(File logFile) {
    try {
      LogFileEntry logFileEntry = new LogFileEntry(logFile);
      // Unlike the constructor, no JVM id check is made here.
      registerLogFile(logFileEntry);
    } catch (Exception e) {
      LOG.error("Failed to read '" + logFile + "'", e);
    }
    cleanUp();
  }

  private void registerLogFile(LogFileEntry logFileEntry) {
    logFiles.add(logFileEntry);
    logFilesById.put(logFileEntry.getId(), logFileEntry);
    // During the constructor this is still the no-op listener, since setListener can only be
    // called on an instance that has been built.
    listener.onLogFileFinish(logFileEntry);
  }

  void registerStartedLogFile(LogFileEntry logFileEntry) {
    logFilesById.put(logFileEntry.getId(), logFileEntry);
    if (LOG.isTraceEnabled()) {
      LOG.trace("Found; " + logFileEntry);
    }
    listener.onLogFileStart(logFileEntry);
  }

  /**
   * Deletes log files once the total size or the age limit is exceeded.
   */
  private void cleanUp() {
    // Walks the files newest first, adding up their sizes. The first file that pushes the sum past
    // SIZE_LIMIT, or that is older than oldBoundary, is deleted along with every file after it.
    // With files of 600, 500 and 100 MiB, the sum reaches 1100 MiB at the second file, so the
    // second and third are deleted.
    long oldBoundary = System.currentTimeMillis() - TIME_LIMIT;
    long sum = 0;
    long first = 0;
    boolean cleanUp = false;
    for (Iterator iterator = logFiles.iterator(); iterator.hasNext();) {
      LogFileEntry logFileEntry = (LogFileEntry) iterator.next();

      if (!cleanUp) {
        sum += logFileEntry.length;
        // When nothing is deleted, this ends as the date of the oldest file kept.
        first = logFileEntry.lastModified;
        if (sum > SIZE_LIMIT) {
          LOG.info("Total size (" + sum + ") exceeds limit (" + SIZE_LIMIT + ").");
          cleanUp = true;
        } else if (logFileEntry.lastModified < oldBoundary) {
          LOG.info("File date (" + formatDate(logFileEntry.lastModified) + ") is older than limit ("
                  + formatDate(oldBoundary) + ").");
          cleanUp = true;
        }
      }

      if (cleanUp) {
        try {
          deleteFile(logFileEntry.file);
          LOG.info("Deleted " + logFileEntry);
          iterator.remove();
          logFilesById.remove(logFileEntry.getId());
        } catch (Exception e) {
          // A file that fails to delete stays in both collections and is tried again on the next
          // cleanUp.
          LOG.error(null, e);
        }
      }
    }

    if (!cleanUp && LOG.isInfoEnabled()) {
      LOG.info("Total size of log files: " + sum);
      if (sum > 0) {
        LOG.info("Oldest log file date: " + formatDate(first));
      }
    }
  }

  public Collection<String> getLogFileIds() {
    // Iterating a synchronizedMap view requires holding the map's lock. Returning a copy lets
    // callers iterate without it.
    synchronized (logFilesById) {
      return new ArrayList<String>(logFilesById.keySet());
    }
  }

  public Collection<LogFile> getLogFiles() {
    synchronized (logFilesById) {
      return new ArrayList<LogFile>(logFilesById.values());
    } 
  }
  
  public File getLogFileFile(String id) {
    LogFileEntry entry = getLogFileById(id);
    // An unknown id gives null rather than an exception.
    if (entry == null) {
      return null;
    }
    return entry.file;
  }

  public LogFileEntry getLogFileById(String logFileId) {
    return logFilesById.get(logFileId);
  }

  public void setListener(LogFileListener listener) {
    this.listener = listener;
  }

  //
  // private static methods
  //
  
  private static void deleteFile(File file) throws IOException {
    boolean deleted = file.delete();
    if (!deleted) {
      throw new IOException("Unable to delete: " + file);
    }
  }

  static String formatDate(long d) {
    return DATE_FORMAT.format(new Date(d));
  }

}
