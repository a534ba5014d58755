/*
 * Keeps usage statistics in a binary file that is locked while read or written. It holds a
 * snapshot read from disk and a separate set of in-memory changes. Reads look in the changed set
 * first and then in the snapshot; a write first copies that day's disk record into the changed
 * set. commit re-reads the file under the lock, merges this process's changes into what is there
 * now and rewrites the file. Counters merge as deltas against the earlier snapshot, while
 * timestamps keep the maximum or minimum. Most public methods are synchronized on the instance,
 * and the file lock coordinates with other processes.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.MalformedStatsFileException;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class StatisticsRepositoryImpl implements StatisticsRepository {
  /** the log */
  private static final Logger log = LoggerFactory.getLogger("Core-Stat");
  /**
   * Lock wait used when loading at construction; commit passes zero instead, so there it gives up
   * after about one 50 ms retry.
   */
  private static final long LOCK_TIMEOUT_MS = 1000L;

  /** stats from disk */
  private StatsHolder stats;
  private File file;
  /** updated stats */
  private StatsHolder changedStats;
  /**
   * Milliseconds spent in parse, as reported by getLoadTimeInMillis; stays 0 when no file existed.
   */
  private long loadTime;
  /** when the file was last read or written by this repository */
  private long fileModifiedTime;
  
  public StatisticsRepositoryImpl(File file) {
    this.file = file;
    if (file.exists()) {
      stats = parse(file);
      fileModifiedTime = file.lastModified();
    } else {
      stats = initEmptyStats();
      // With no file yet, the current time is the baseline, so a file written later by someone
      // else reports as unloaded changes.
      fileModifiedTime = Time.currentTimeMillis();
    }

    changedStats = initEmptyStats();
    // Starting the working copy equal to the snapshot makes the difference computed in merge
    // exactly what this process added; day records are copied lazily by getDayHolderForWrite.
    System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);
  }

  private StatsHolder initEmptyStats() {
    StatsHolder stats = new StatsHolder();
    // Six common fields, the same count StatsReader allocates.
    stats.commonData = new long[6];
    stats.stringTable = new String[] {};
    stats.propertiesTable = new int[][] {};
    stats.dayTable = new HashMap();
    return stats;
  }

  /**
   * Opens read-write because the exclusive tryLock needs a writable channel; closing the file in
   * finally releases the lock. A malformed file is logged and replaced by empty stats, while other
   * I/O errors surface as RuntimeException.
   */
  private StatsHolder parse(File file) {
    long start = System.nanoTime();
    RandomAccessFile randomAccessFile = null;
    try {
      randomAccessFile = new RandomAccessFile(file, "rw");
      FileChannel channel = randomAccessFile.getChannel();
      blockingLock(channel, LOCK_TIMEOUT_MS);

      return new StatsReader().read(channel);
    } catch (MalformedStatsFileException e) {
      log.error("Failed to parse file " + file + ". Initializing empty statistics.", e);
      return initEmptyStats();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      close(randomAccessFile);
      loadTime = (System.nanoTime() - start) / 1000000;
      log.info("Statistics initialized in {} ms", Long.valueOf(loadTime));
    }
  }

  /**
   * Polls tryLock every 50 ms until it succeeds or the elapsed time exceeds timeout. The returned
   * lock is not kept, and it lasts until the caller closes the file. After an interrupt the flag
   * is set again and polling goes on.
   */
  private void blockingLock(FileChannel channel, long timeout) throws IOException {
    long started = System.currentTimeMillis();
    while (channel.tryLock() == null) {
      if (System.currentTimeMillis() - started > timeout) {
        throw new StatsFileLockedException("Unable to lock file");
      }
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {
        log.info("Waiting on lock for stats file interrupted");
        Thread.currentThread().interrupt();
      }
    }
  }

  public synchronized long getCommonField(CommonFieldId id) {
    // Reads the working copy, so the value includes uncommitted changes.
    return changedStats.commonData[id.index];
  }

  public synchronized void setCommonField(CommonFieldId id, long value) {
    changedStats.commonData[id.index] = value;
  }

  public synchronized void incrementCommonField(CommonFieldId id, long increment) {
    // Get and set run under one monitor, so concurrent increments in this process are not
    // interleaved.
    setCommonField(id, getCommonField(id) + increment);
  }

  public synchronized long getDailyField(long dayId, DailyFieldId id) {
    // -1 marks a day with no record at all.
    return getDailyField(dayId, id, -1);
  }

  public synchronized long getDailyField(long dayId, DailyFieldId id, long valueNotSet) {
    DayHolder dayHolder = getDayHolderForRead(dayId);
    if (dayHolder == null) { return valueNotSet; } //return valueNotSet if dayHolder not found
    return dayHolder.fieldData[id.index];
  }

  public synchronized void setDailyField(long dayId, DailyFieldId id, long value) {
    getDayHolderForWrite(dayId).fieldData[id.index] = value;
  }

  public synchronized void incrementDailyField(long dayId, DailyFieldId id, long increment) {
    // A missing day counts as 0, so incrementing RELOAD_COUNT by 1 for an unseen day stores 1.
    setDailyField(dayId, id, getDailyField(dayId, id, 0L) + increment);
  }

  /**
   * Uses the write lookup, so even a read creates a record in changedStats. The map is returned
   * directly, so a caller's edits land in the record that commit merges.
   */
  public synchronized Map getDailyProperties(long dayId) {
    DayHolder dayHolder = getDayHolderForWrite(dayId);
    dayHolder.initProperties(stats);
    return dayHolder.properties;
  }

  /**
   * The whole map is replaced, but at commit its entries are overlaid on the disk ones, so keys
   * that exist only on disk survive when the day is already in the file.
   */
  public synchronized void setDailyProperties(long dayId, Map properties) {
    DayHolder dayHolder = getDayHolderForWrite(dayId);
    dayHolder.properties = properties;
  }

  public boolean isDailyInfoExists(long dayId) {
    return (getDayHolderForRead(dayId) != null);
  }
  
  /**
   * The changed set is checked first because it holds the newer copy of a day.
   */
  private DayHolder getDayHolderForRead(long dayId) {
    // Day ids are cast to int for the map keys.
    DayHolder dayHolder = (DayHolder) changedStats.dayTable.get(Integer.valueOf((int)dayId));
    if (dayHolder == null) {
      dayHolder = (DayHolder) stats.dayTable.get(Integer.valueOf((int)dayId));
    }
    return dayHolder;
  }
  
  /**
   * Copy on first write: the disk fields and the property map reference go into a fresh record in
   * changedStats. This leaves the snapshot's fields unchanged for merge to use as the base.
   */
  private DayHolder getDayHolderForWrite(long dayId) {
    DayHolder dayHolder = (DayHolder) changedStats.dayTable.get(Integer.valueOf((int)dayId));
    if (dayHolder == null) {
      dayHolder = new DayHolder((int) dayId);
      DayHolder existing = (DayHolder) stats.dayTable.get(Integer.valueOf((int)dayId));
      if (existing != null) {
        System.arraycopy(existing.fieldData, 0, dayHolder.fieldData, 0, dayHolder.fieldData.length);
        existing.initProperties(stats);
        dayHolder.properties = existing.properties;
      }
      changedStats.dayTable.put(Integer.valueOf(dayHolder.id), dayHolder);
    }
    return dayHolder;
  }
  
  public synchronized boolean commit() {
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(file, "rw");
      FileChannel channel = raf.getChannel();
      // A zero timeout means another holder makes commit return false, and the changes remain in
      // changedStats for a later attempt.
      blockingLock(channel, 0L);

      try {
        // The file is re-read under the lock so that writes by other processes since the load are
        // included.
        StatsHolder diskStats = new StatsReader().read(channel);
        merge(stats, changedStats, diskStats);
        // The merged disk image becomes the new snapshot.
        stats = diskStats;
      } catch (MalformedStatsFileException e) {
        // if existing file is unparsable, just plug in current stats
        for (Iterator i = changedStats.dayTable.values().iterator(); i.hasNext();) {
          DayHolder dayHolder = (DayHolder) i.next();
          stats.dayTable.put(Integer.valueOf(dayHolder.id), dayHolder);
        }
        // In this fallback the common fields are simply overwritten with this process's values.
        stats.commonData = changedStats.commonData;
      }

      // The change set is reset so the next commit measures only new changes from the merged
      // values.
      changedStats = initEmptyStats();
      System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);
      
      // The file is rewritten from the start, and truncate drops old bytes when the new content is
      // shorter; force(false) flushes the content but not the metadata.
      channel.position(0L);
      new StatsWriter().write(channel, stats);
      channel.truncate(channel.position());
      channel.force(false);
      // This process's own write time is recorded, so hasUnLoadedChanges reports only later
      // writes.
      fileModifiedTime = file.lastModified();
      return true;
    } catch (StatsFileLockedException e) {
      log.warn("Failed to commit statistics, file locked by another process");
      return false;
    } catch (Exception e) {
      log.error("failed to persist statistics", e);
      return false;
    } finally {
      close(raf);
    }
  }

  public long getLoadTimeInMillis() {
    return loadTime;
  }

  public synchronized boolean hasUnLoadedChanges() {
    // True when the file changed after this repository last read or wrote it.
    return file.lastModified() > fileModifiedTime;
  }
  
  private void close(RandomAccessFile file) {
    try {
      if (file != null) file.close();
    } catch (IOException e) {
      log.error("Failed to close " + file, e);
    }
  }

  /**
   * Merges into diskStats in place. Counters add this process's delta, the last timestamps take
   * the maximum, and the first redeploy takes the nonzero minimum. A day missing on disk is added
   * whole, while an existing day gets its fields merged and its properties overlaid.
   */
  private void merge(StatsHolder stats, StatsHolder changedStats, StatsHolder diskStats) {
    // merge common stats
    mergeMaximum(stats.commonData, changedStats.commonData, diskStats.commonData, CommonFieldId.LAST_REDEPLOY_TIMESTAMP.index);
    mergeMaximum(stats.commonData, changedStats.commonData, diskStats.commonData, CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP.index);
    mergeMinimum(stats.commonData, changedStats.commonData, diskStats.commonData, CommonFieldId.FIRST_REDEPLOY_TIMESTAMP.index);
    mergeCounter(stats.commonData, changedStats.commonData, diskStats.commonData, CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT.index);  
    mergeCounter(stats.commonData, changedStats.commonData, diskStats.commonData, CommonFieldId.TOTAL_RELOAD_COUNT.index);
    mergeCounter(stats.commonData, changedStats.commonData, diskStats.commonData, CommonFieldId.TOTAL_RESYNC_COUNT.index);

    // merge daily data
    for (Iterator i = changedStats.dayTable.values().iterator(); i.hasNext();) {
      DayHolder changedValues = (DayHolder) i.next();
      DayHolder diskValues = (DayHolder) diskStats.dayTable.get(Integer.valueOf(changedValues.id));

      if (diskValues == null) {
        // this one is missing on disk, just add new one
        diskStats.dayTable.put(Integer.valueOf(changedValues.id), changedValues);
      } else {
        // The base can be null when the day was created here after the load but another process
        // also wrote it; a zeroed base then adds the whole changed value.
        DayHolder base = (DayHolder) stats.dayTable.get(Integer.valueOf(changedValues.id));

        // merge with disk data
        long[] cdd = changedValues.fieldData;
        long[] dfdd = diskValues.fieldData;
        long[] jrdd = base != null ? base.fieldData : new long[cdd.length];
        
        mergeCounter(jrdd, cdd, dfdd, DailyFieldId.STARTUP_COUNT.index);
        mergeCounter(jrdd, cdd, dfdd, DailyFieldId.RELOAD_COUNT.index);
        mergeCounter(jrdd, cdd, dfdd, DailyFieldId.REMOTE_SYNC_COUNT.index);
        mergeCounter(jrdd, cdd, dfdd, DailyFieldId.TRACKED_RELOAD_COUNT.index);
        mergeCounter(jrdd, cdd, dfdd, DailyFieldId.DEPLOY_COUNT.index);
        mergeCounter(jrdd, cdd, dfdd, DailyFieldId.TOTAL_DEPLOY_TIME.index);
        mergeCounter(jrdd, cdd, dfdd, DailyFieldId.RELOADABLE_CLASSES_COUNT.index);
        mergeMaximum(jrdd, cdd, dfdd, DailyFieldId.MAX_HEAP_SIZE.index);
        mergeMaximum(jrdd, cdd, dfdd, DailyFieldId.MAX_MEMORY_USED.index);
        mergeCounter(jrdd, cdd, dfdd, DailyFieldId.TOTAL_STARTUP_TIME.index);
        mergeCounter(jrdd, cdd, dfdd, DailyFieldId.TRACKED_STARTUP_COUNT.index);
        
        // merge properties
        diskValues.initProperties(diskStats);
        changedValues.initProperties(changedStats);
        for (Iterator e = changedValues.properties.entrySet().iterator(); e.hasNext();) {
          Map.Entry entry = (Map.Entry) e.next();
          diskValues.properties.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }
  
  /**
   * Adds the local delta onto the disk value: base 10, changed 13 and disk 15 (another process
   * added 5) give 18.
   */
  private void mergeCounter(long[] jrData, long[] cd, long[] diskData, int id) {
    diskData[id] += (cd[id] - jrData[id]);
  }

  private void mergeMaximum(long[] jrData, long[] cd, long[] diskData, int id) {
    // The base is ignored; the larger of the disk and changed values wins.
    diskData[id] = Math.max(diskData[id], cd[id]);
  }

  /**
   * Zero means unset: disk 0 with changed 500 gives 500, disk 300 with changed 500 gives 300, and
   * changed 0 leaves the disk value as it is.
   */
  private void mergeMinimum(long[] jrData, long[] cd, long[] diskData, int id) {
    long changedData = cd[id];
    long diskDataValue = diskData[id];

    if (changedData != 0) {
      if (diskDataValue == 0) {
        // it's ok to put new value
        diskData[id] = changedData;
      } else {
        // choose smallest value
        diskData[id] = Math.min(diskDataValue, changedData);
      }
    }
  }
  
  /**
   * Lists only the days in the disk snapshot, in ascending id order. Calling getDailyProperties
   * for each of them creates records in changedStats.
   */
  public synchronized String toHumanReadableString() {
    StringBuffer readableStats = new StringBuffer();
    readableStats.append(file.getAbsolutePath()).append(" (size: ").append(file.length()).append(" bytes) : {\n");
    for (CommonFieldId id : CommonFieldId.values()) {
      readableStats.append("  ").append(id.toString()).append(" : ").append(getCommonField(id)).append(",\n");
    }
    readableStats.append("  DAYS: [\n");
    List dayIds = new ArrayList(stats.dayTable.keySet());
    Collections.sort(dayIds);
    for (Iterator i = dayIds.iterator(); i.hasNext();) {
      int dayId = ((Integer)i.next()).intValue();
      readableStats.append("    {\n");
      readableStats.append("      ID : ").append(dayId).append(",\n");
      for (DailyFieldId dfId : DailyFieldId.values()) {
        readableStats.append("      ").append(dfId.toString()).append(" : ").append(getDailyField(dayId, dfId, 0L)).append(",\n");
      }
      readableStats.append("      PROPERTIES : {\n");
      for (Iterator j = getDailyProperties(dayId).entrySet().iterator(); j.hasNext();) {
        Map.Entry entry = (Map.Entry) j.next();
        readableStats.append("        ").append((String)entry.getKey()).append(" : ").append((String)entry.getValue()).append(",\n");
      }
      readableStats.append("      }\n");
      readableStats.append("    },\n");
    }
    readableStats.append("  }\n");
    readableStats.append("}");
    
    return readableStats.toString();
  }
  
  public String toString() {
    return toHumanReadableString();
  }
}
