/*
 * Keeps statistics in one binary file shared between processes, using a three-way merge on commit.
 * stats holds the state last read from disk and changedStats holds this process's edits since
 * then. On commit the file is re-read under an exclusive lock, and this process's changes are
 * folded into the fresh disk copy: counters add deltas, timestamps take maximum or minimum. The
 * result is written back and becomes the new base. Reads check pending days first, then the base.
 * Common fields are always read from changedStats, which starts as a copy of the base values.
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
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.MalformedStatsFileException;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class StatisticsRepositoryImpl implements StatisticsRepository {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");
  /**
   * The maximum wait for the shared lock while loading. commit passes 0 instead.
   */
  private static final long LOCK_TIMEOUT_MS = 1000;

  /**
   * The base snapshot: what was on disk at the last load or commit. It is replaced wholesale after
   * each commit.
   */
  private StatsHolder stats;
  private File file;
  /**
   * Pending edits. Its dayTable holds only days touched since the last commit, but commonData
   * holds the full current value of every common field.
   */
  private StatsHolder changedStats;
  private long loadTime;
  /**
   * Compared with the file's timestamp by hasUnLoadedChanges to detect writes made by other
   * processes.
   */
  private long fileModifiedTime;

  public StatisticsRepositoryImpl(File file) {
    this.file = file;
    if (file.exists()) {
      this.stats = parse(file);
      this.fileModifiedTime = file.lastModified();
    } else {
      this.stats = initEmptyStats();
      this.fileModifiedTime = Time.currentTimeMillis();
    }
    changedStats = initEmptyStats();
    // Seeds the pending common fields with the base values so getters return totals, not deltas,
    // and the merge can compute local minus base.
    System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);
  }

  private StatsHolder initEmptyStats() {
    StatsHolder h = new StatsHolder();
    // Six slots, one per common field index; a new file starts with all of them at 0.
    h.commonData = new long[6];
    h.stringTable = new String[0];
    h.propertiesTable = new int[0][];
    h.dayTable = new HashMap<Integer, DayHolder>();
    return h;
  }

  private StatsHolder parse(File file) {
    long startTime = System.nanoTime();
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(file, "rw");
      FileChannel ch = raf.getChannel();

      // Takes a shared lock so concurrent readers can load together while a committing writer is
      // excluded. The lock is released when raf is closed in finally.
      blockingLock(ch, true, LOCK_TIMEOUT_MS);

      return new StatsReader().read(ch);
    } catch (MalformedStatsFileException e) {
      log.error("Failed to parse file {}. Initializing empty statistics.", file, e);
      return initEmptyStats();
    } catch (StatsFileLockedException e) {
      log.error("Failed to parse file {}. File locked by another process", file);
      return initEmptyStats();
    } catch (IOException e) {
      // Any other I/O failure is rethrown unchecked, so the constructor fails.
      throw new RuntimeException(e);
    } finally {
      close(raf);
      // Runs on every path, including failures, so getLoadTimeInMillis reports the attempt's
      // duration in milliseconds.
      loadTime = (System.nanoTime() - startTime) / 1000000;
      log.info("Statistics initialized in {} ms", loadTime);
    }
  }

  private void blockingLock(FileChannel ch, boolean shared, long limit) throws IOException {
    long start = Time.currentTimeMillis();
    // tryLock returns null while another process holds a conflicting lock, so the loop polls every
    // 50 ms.
    while (ch.tryLock(0, Long.MAX_VALUE, shared) == null) {
      // With limit 0, the first miss sleeps 50 ms, and the next miss finds more than 0 ms elapsed
      // and throws. A commit therefore retries about once before giving up.
      if (Time.currentTimeMillis() - start > limit) throw new StatsFileLockedException("Unable to lock file");
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        log.info("Waiting on lock for stats file interrupted");
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public synchronized long getCommonField(CommonFieldId id) {
    return changedStats.commonData[id.index];
  }

  @Override
  public synchronized void setCommonField(CommonFieldId id, long value) {
    changedStats.commonData[id.index] = value;
  }

  @Override
  public synchronized void incrementCommonField(CommonFieldId id, long amount) {
    setCommonField(id, getCommonField(id) + amount);
  }

  @Override
  public synchronized long getDailyField(long dayId, DailyFieldId id) {
    // The two-argument form returns -1 for a day with no record, unlike callers that pass 0.
    return getDailyField(dayId, id, -1);
  }

  @Override
  public synchronized long getDailyField(long dayId, DailyFieldId id, long defaultValue) {
    DayHolder dh = getDayHolderForRead(dayId);
    if (dh == null) return defaultValue;
    return dh.fieldData[id.index];
  }

  @Override
  public synchronized void setDailyField(long dayId, DailyFieldId id, long value) {
    DayHolder dh = getDayHolderForWrite(dayId);
    dh.fieldData[id.index] = value;
  }

  @Override
  public synchronized void incrementDailyField(long dayId, DailyFieldId id, long amount) {
    // Missing days start from 0, and the write creates a pending holder for the day.
    setDailyField(dayId, id, getDailyField(dayId, id, 0L) + amount);
  }

  @Override
  public synchronized Map<String, String> getDailyProperties(long dayId) {
    // Uses the write path, so even reading properties makes the day pending and it will be written
    // at the next commit. The returned map is the live pending map, so changes to it are
    // persisted.
    DayHolder dh = getDayHolderForWrite(dayId);
    dh.initProperties(stats);
    return dh.properties;
  }

  @Override
  public synchronized void setDailyProperties(long dayId, Map<String, String> properties) {
    DayHolder dh = getDayHolderForWrite(dayId);
    dh.properties = properties;
  }

  @Override
  public synchronized boolean isDailyInfoExists(long dayId) {
    return getDayHolderForRead(dayId) != null;
  }

  private DayHolder getDayHolderForRead(long dayId) {
    // Day ids are narrowed to int because both day tables are keyed by Integer.
    DayHolder changed = changedStats.dayTable.get((int) dayId);
    if (changed != null) return changed;
    return stats.dayTable.get((int) dayId);
  }

  /**
   * Copy-on-write: the first touch of a day copies its base field values into a new pending
   * holder, so local minus base starts at zero.
   */
  private DayHolder getDayHolderForWrite(long dayId) {
    DayHolder changed = changedStats.dayTable.get((int) dayId);
    if (changed == null) {
      changed = new DayHolder((int) dayId);
      DayHolder dh = stats.dayTable.get((int) dayId);
      if (dh != null) {
        System.arraycopy(dh.fieldData, 0, changed.fieldData, 0, changed.fieldData.length);
        dh.initProperties(stats);
        // The properties map is shared with the base holder, not copied.
        changed.properties = dh.properties;
      }
      changedStats.dayTable.put(changed.id, changed);
    }
    return changed;
  }

  @Override
  public synchronized boolean commit() {
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(file, "rw");
      FileChannel ch = raf.getChannel();

      // An exclusive lock with no grace period. If it is busy, the commit fails fast and
      // changedStats is kept for the next try.
      blockingLock(ch, false, 0);

      StatsHolder newStats;
      try {
        newStats = new StatsReader().read(ch);
        // Merges into the freshly read disk copy, so increments made by other processes since our
        // last load are preserved; that copy becomes the new base.
        merge(stats, changedStats, newStats);
        stats = newStats;
      } catch (MalformedStatsFileException e) {
        // in case file is corrupted, just overwrite everything
        for (DayHolder d : changedStats.dayTable.values()) {
          stats.dayTable.put(d.id, d);
        }
        // Pending common values already hold full totals, so they replace the base values
        // directly.
        stats.commonData = changedStats.commonData;
      }

      // Pending state is reset only after a successful merge, and is again seeded with the new
      // base common values.
      changedStats = initEmptyStats();
      System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);

      ch.position(0);
      new StatsWriter().write(ch, stats);
      // Writes from the start and truncates at the end of what was written, so a shorter new file
      // leaves no trailing bytes. force(false) flushes the content to the device.
      ch.truncate(ch.position());
      ch.force(false);
      // Recorded after this process's own write so hasUnLoadedChanges does not report it.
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

  @Override
  public long getLoadTimeInMillis() {
    return this.loadTime;
  }

  public synchronized boolean hasUnLoadedChanges() {
    // True when another process has written the file since this instance last loaded or committed
    // it.
    return file.lastModified() > fileModifiedTime;
  }

  private void close(RandomAccessFile raf) {
    try {
      if (raf != null) raf.close();
    } catch (IOException e) {
      log.error("Failed to close " + raf, e);
    }
  }

  /**
   * For common fields, last timestamps take the maximum, the first-redeploy timestamp takes the
   * non-zero minimum, and counters add the local delta. Days missing from disk are taken as they
   * are. Other days merge field by field, and local property entries overwrite disk entries with
   * the same key.
   */
  private void merge(StatsHolder base, StatsHolder local, StatsHolder disk) {
    mergeMaximum(base.commonData, local.commonData, disk.commonData, CommonFieldId.LAST_REDEPLOY_TIMESTAMP.index);
    mergeMaximum(base.commonData, local.commonData, disk.commonData, CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP.index);
    mergeMinimum(base.commonData, local.commonData, disk.commonData, CommonFieldId.FIRST_REDEPLOY_TIMESTAMP.index);
    mergeCounter(base.commonData, local.commonData, disk.commonData, CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT.index);
    mergeCounter(base.commonData, local.commonData, disk.commonData, CommonFieldId.TOTAL_RELOAD_COUNT.index);
    mergeCounter(base.commonData, local.commonData, disk.commonData, CommonFieldId.TOTAL_RESYNC_COUNT.index);
    for (DayHolder day : local.dayTable.values()) {
      DayHolder targetDay = disk.dayTable.get(day.id);
      if (targetDay == null) {
        disk.dayTable.put(day.id, day);
        continue;
      } else {
        DayHolder baseDay = base.dayTable.get(day.id);
        long[] localData = day.fieldData;
        long[] targetData = targetDay.fieldData;
        long[] baseData;
        if (baseDay != null) {
          baseData = baseDay.fieldData;
        } else {
          // A day created locally since the last load has no base, so its base is all zeros and
          // the whole local value is added.
          baseData = new long[localData.length];
        }
        mergeCounter(baseData, localData, targetData, DailyFieldId.STARTUP_COUNT.index);
        mergeCounter(baseData, localData, targetData, DailyFieldId.RELOAD_COUNT.index);
        mergeCounter(baseData, localData, targetData, DailyFieldId.REMOTE_SYNC_COUNT.index);
        mergeCounter(baseData, localData, targetData, DailyFieldId.TRACKED_RELOAD_COUNT.index);
        mergeCounter(baseData, localData, targetData, DailyFieldId.DEPLOY_COUNT.index);
        mergeCounter(baseData, localData, targetData, DailyFieldId.TOTAL_DEPLOY_TIME.index);
        mergeCounter(baseData, localData, targetData, DailyFieldId.RELOADABLE_CLASSES_COUNT.index);
        mergeMaximum(baseData, localData, targetData, DailyFieldId.MAX_HEAP_SIZE.index);
        mergeMaximum(baseData, localData, targetData, DailyFieldId.MAX_MEMORY_USED.index);
        mergeCounter(baseData, localData, targetData, DailyFieldId.TOTAL_STARTUP_TIME.index);
        mergeCounter(baseData, localData, targetData, DailyFieldId.TRACKED_STARTUP_COUNT.index);

        targetDay.initProperties(disk);
        day.initProperties(local);

        for (Entry<String, String> e : day.properties.entrySet()) {
          targetDay.properties.put(e.getKey(), e.getValue());
        }
      }
    }
  }

  /**
   * Adds this process's change to the disk value. For example, base 10, local 13 and disk 12 give
   * 12 + 3 = 15.
   */
  private void mergeCounter(long[] base, long[] local, long[] target, int index) {
    long diff = local[index] - base[index];
    target[index] += diff;
  }

  private void mergeMaximum(long[] base, long[] local, long[] target, int index) {
    target[index] = Math.max(target[index], local[index]);
  }

  /**
   * Zero means unset: a zero local value leaves the target alone, and a zero target takes the
   * local value.
   */
  private void mergeMinimum(long[] base, long[] local, long[] target, int index) {
    long localValue = local[index];
    long targetValue = target[index];
    if (localValue != 0) {
      if (targetValue == 0) {
        target[index] = localValue;
      } else {
        target[index] = Math.min(targetValue, localValue);
      }
    }
  }

  public synchronized String toHumanReadableString() {
    StringBuilder sb = new StringBuilder();
    sb.append(file.getAbsolutePath()).append(" (size: ").append(file.length()).append(" bytes) : {\n");
    for (CommonFieldId f : CommonFieldId.values()) {
      sb.append("  ").append(f.toString()).append(" : ").append(getCommonField(f)).append(",\n");
    }
    sb.append("  DAYS: [\n");
    // Lists only days in the base snapshot; days that exist only as pending are not shown, though
    // values shown come from pending data when present.
    List<Integer> sorted = new ArrayList<Integer>(stats.dayTable.keySet());
    Collections.sort(sorted);
    for (Integer day : sorted) {
      sb.append("    {\n").append("      ID : ").append(day).append(",\n");
      for (DailyFieldId f : DailyFieldId.values()) {
        sb.append("      ").append(f.toString()).append(" : ").append(getDailyField(day, f, 0L)).append(",\n");
      }
      sb.append("      PROPERTIES : {\n");
      // getDailyProperties makes each listed day pending, so building this text marks every base
      // day for rewriting at the next commit.
      for (Entry<String, String> e : getDailyProperties(day).entrySet()) {
        sb.append("        ").append(e.getKey()).append(" : ").append(e.getValue()).append(",\n");
      }
      sb.append("      }\n");
      sb.append("    },\n");
    }
    sb.append("  }\n");
    sb.append("}");
    return sb.toString();
  }

  @Override
  public String toString() {
    return toHumanReadableString();
  }
}
