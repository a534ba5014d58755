/*
 * Reports which files under one directory were added, changed or removed, as seen through one path
 * filter and an optional relevance filter. It works from snapshots taken from a shared
 * MasterDirWatcher, and reads the disk itself only to feed file bytes to the relevance filter. The
 * master fills the first snapshot through initialize and raises the dirty or failed flags.
 * hasChanged and getAddedOrChangedPaths first let the master rescan, then diff the master's map
 * against the stored snapshot when flagged.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class DirWatcher implements Watcher {

  private static final Logger log = LoggerFactory.getLogger("DirWatcher");

  //TODO move to configurator
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  private final PathFilter pathFilter;
  private final ResourceByteFilter relevanceFilter;
  private final boolean detectOnlyRelevanceChanged;

  private volatile Map<String, FileInfo> files;
  private volatile long lastScan = System.currentTimeMillis();
  private volatile boolean dirty = false;
  private volatile boolean failed = false;
  private volatile boolean initialized = false;
  private final MasterDirWatcher master;

  public static DirWatcher make(File dir, PathFilter pathFilter, ResourceByteFilter relevanceFilter, boolean detectOnlyRelevanceChanged) {
    return new DirWatcher(dir, pathFilter, relevanceFilter, detectOnlyRelevanceChanged);
  }

  public static DirWatcher make(File dir, PathFilter pathFilter) {
    return make(dir, pathFilter, null, false);
  }

  private DirWatcher(File dir, PathFilter pathFilter, ResourceByteFilter relevanceFilter, boolean detectOnlyRelevanceChanged) {
    if (dir == null) {
      throw new IllegalArgumentException("file should not be null");
    }
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("file should be directory");
    }
    this.pathFilter = pathFilter;
    this.relevanceFilter = relevanceFilter;
    // Without a relevance filter every file is relevant, so relevance could never flip; the flag
    // is forced false so changes are judged by content instead.
    this.detectOnlyRelevanceChanged = detectOnlyRelevanceChanged && relevanceFilter != null;
    // The master may call initialize on this object during make, before this.master is assigned,
    // which is why initialize and scan take the master as an argument.
    this.master = MasterDirWatcher.make(dir, this);
    log.info("Created '{}' for '{}' master='{}'.", MiscUtil.identityToString(this), dir, master);
  }

  /**
   * Until this runs, initialized is false and checkChanged reports nothing, whatever the flags
   * say.
   */
  void initialize(MasterDirWatcher master) {
    // will happen once for the DirWatcher but may happen multiple times if it's master is overwritten
    files = scan(master);
    initialized = true;
  }

  void makeDirty() {
    this.dirty = true;
  }

  void makeFailed() {
    this.failed = true;
  }

  private Map<String, FileInfo> scan() {
    return scan(master);
  }

  /**
   * With a relevance filter, isRelevant reads the bytes of every accepted file, so each rescan
   * costs a full read of all of them.
   */
  private Map<String, FileInfo> scan(MasterDirWatcher master) {
    Map<String, FileInfo> files = new HashMap<String, FileInfo>();
    Map<String, MasterDirWatcher.MasterFileInfo> masterFiles = master.getFiles();
    for (Map.Entry<String, MasterDirWatcher.MasterFileInfo> e : masterFiles.entrySet()) {
      String filePath = e.getKey();
      MasterDirWatcher.MasterFileInfo mfi = e.getValue();
      // XXX NB: path filter may not assume the file exist
      if (acceptPath(filePath)) {
        files.put(filePath, new FileInfo(mfi, isRelevant(filePath, mfi.file)));
      }
    }
    return files;
  }

  private boolean acceptPath(String path) {
    return pathFilter == null || pathFilter.accept(path);
  }

  /**
   * A file that can't be opened counts as not relevant, so it never appears in the added, changed
   * or removed sets.
   */
  private boolean isRelevant(String path, File file) {
    if (relevanceFilter == null) {
      return true;
    }

    byte[] bytes = getBytes(file);
    if (bytes == null) {
      return false;
    }
    return relevanceFilter.accept(path, bytes);
  }

  @Override
  public boolean hasChanged() {
    // The master rescans first, so any difference it finds has already set dirty on this watcher
    // before the flags are tested.
    master.checkChanged();
    if (failed || dirty) {
      // The rescan replaces the stored snapshot, so the same change is reported once and a
      // repeated call returns false.
      return checkChanged().hasAnyChanged();
    }
    return false;
  }

  public Set<String> getAddedOrChangedPaths() {
    master.checkChanged();
    if (failed || dirty) {
      ScanResult sr = checkChanged();
      if (sr.hasAnyChanged()) {
        Set<String> changed = new HashSet<String>();
        changed.addAll(sr.added);
        changed.addAll(sr.changed);
        return changed;
      }
    }
    return Collections.emptySet();
  }

  /**
   * Rescans only after initialize and once more than CHECK_INTERVAL ms have passed; e.g. with 1000
   * ms and lastScan at 5000, a call at 5800 returns NOTHING_CHANGED and leaves dirty set for a
   * later call.
   */
  private synchronized ScanResult checkChanged() {
    ScanResult result = NOTHING_CHANGED;
    if (initialized && lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {
      result = rescan();
      lastScan = System.currentTimeMillis();
    }
    return result;
  }

  private static final ScanResult NOTHING_CHANGED = new ScanResult();

  private static class ScanResult {
    Set<String> added = new HashSet<String>();
    Set<String> changed = new HashSet<String>();
    Set<String> removed = new HashSet<String>();
    boolean hasAnyChanged() {
      return !added.isEmpty() || !changed.isEmpty() || !removed.isEmpty();
    }
  }

  private ScanResult rescan() {
    ScanResult result = new ScanResult();
    // Only dirty is cleared, and before the scan, so a master rescan that marks this dirty meanwhile
    // is not lost; failed is never reset, so a failed watcher keeps rescanning once per interval.
    dirty = false;

    Map<String, FileInfo> newFiles = scan();
    // A copy is taken because matched entries are removed from it; whatever is left after the loop
    // was removed from disk.
    Map<String, FileInfo> oldFiles = new HashMap<String, FileInfo>(files);

    for (Map.Entry<String, FileInfo> e : newFiles.entrySet()) {
      String path = e.getKey();
      FileInfo fi = e.getValue();
      FileInfo oldFi = oldFiles.remove(path);

      if (oldFi == null) {
        if (log.isTraceEnabled()) log.trace("'{}' added file '{}' relevant={}", MiscUtil.identityToString(this), fi.file, fi.relevant);
        if (fi.relevant) {
          result.added.add(path);
        }
        continue;
      }

      // shortcut - if any of lastModified or hash has not changed then we skip on to the next entry
      if (fi.lastModified == oldFi.lastModified || (fi.hash == oldFi.hash)) {
        continue;
      }

      if (log.isTraceEnabled()) {
        log.trace("'{}' changed file '{}' isRelevant={} wasRelevant={}", MiscUtil.identityToString(this), fi.file, fi.relevant, oldFi.relevant);
      }

      // XXX in case detectOnlyRelevanceChanged we MIGHT have the resource changed but we would have no way of knowing that
      if ((!detectOnlyRelevanceChanged && fi.relevant) ||
          (detectOnlyRelevanceChanged && fi.relevant != oldFi.relevant)) {
        result.changed.add(path);
      }
    }

    // remaining entries were removed
    if (!oldFiles.isEmpty()) {
      for (Map.Entry<String, FileInfo> e : oldFiles.entrySet()) {
        String path = e.getKey();
        FileInfo fi = e.getValue();
        if (log.isTraceEnabled()) log.trace("'{}' removed file '{}' relevant={}", MiscUtil.identityToString(this), fi.file, fi.relevant);
        if (fi.relevant) {
          result.removed.add(path);
        }
      }
    }

    files = newFiles;

    return result;
  }

  private static byte[] getBytes(File f) {
    StopWatch sw = log.createStopWatch("DirWatcher#getBytes");
    try {
      // Only FileNotFoundException is caught here, which covers a file deleted between the
      // master's scan and this read.
      return IoUtil.getBytesAndClose(new FileInputStream(f));
    } catch (FileNotFoundException e) {
      log.warn("Failed to get bytes for '{}'", f, e);
      return null;
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private static class FileInfo {
    final File file;
    final long lastModified;
    final long hash;
    final boolean relevant;
    FileInfo(MasterDirWatcher.MasterFileInfo mfi, boolean relevant) {
      this.file = mfi.file;
      this.lastModified = mfi.lastModified;
      this.hash = mfi.hash;
      this.relevant = relevant;
    }
  }

}
