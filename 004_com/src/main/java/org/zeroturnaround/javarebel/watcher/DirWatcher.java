/*
 * Detects added, changed, and removed files under a directory tree by diffing fresh scans against
 * a snapshot. The snapshot maps each root-relative path to its modification time, Adler-32
 * checksum, and relevance. A file listener registered at construction only sets the dirty flag.
 * Until that flag or the failed flag is set, queries return "no change" without touching the disk.
 * Rescans are throttled by the configured check interval, and close() unregisters the listener.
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
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class DirWatcher implements Watcher {

  private static final Logger log = LoggerFactory.getLogger("DirWatcher");

  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();;

  private final File root;

  private final PathFilter pathFilter;
  private final ResourceByteFilter relevanceFilter;
  private final boolean detectOnlyRelevanceChanged;
  /**
   * Last snapshot; built in the constructor and replaced wholesale by each rescan.
   */
  private Map<String, FileInfo> files;

  /**
   * Keeps a strong reference to the Listener whose WeakUtil.weak wrapper is the object registered
   * with, and later removed from, ResourceIntegrationFactory.
   */
  private final Listener listenerImpl = new Listener();
  private final FileEventListener listener = WeakUtil.weak(listenerImpl);

  /**
   * Set at construction, so the first rescan can happen only after one check interval.
   */
  private volatile long lastScan = System.currentTimeMillis();

  private volatile boolean dirty = false;

  /**
   * Set when listener registration fails or the listener reports failure; from then on every query
   * may rescan.
   */
  private volatile boolean failed = false;

  public static DirWatcher make(File dir, PathFilter pathFilter, ResourceByteFilter relevanceFilter, boolean detectOnlyRelevanceChanged) {
    return new DirWatcher(dir, pathFilter, relevanceFilter, detectOnlyRelevanceChanged);
  }

  public static DirWatcher make(File dir, PathFilter pathFilter) {
    return make(dir, pathFilter, null, false);
  }

  private DirWatcher(File dir, PathFilter pathFilter, ResourceByteFilter relevanceFilter, boolean detectOnlyRelevanceChanged) {
    if (dir == null) throw new IllegalArgumentException("file should not be null");
    if (!dir.isDirectory()) throw new IllegalArgumentException("file should be directory");
    this.root = dir;
    this.pathFilter = pathFilter;
    this.relevanceFilter = relevanceFilter;
    // Without a relevance filter, relevance-only mode is switched off.
    this.detectOnlyRelevanceChanged = detectOnlyRelevanceChanged && relevanceFilter != null;
    if (!ResourceIntegrationFactory.getInstance().addFileListener(root, listener)) {
      failed = true;
    }
    long scanStart = System.currentTimeMillis();
    // The initial snapshot reads every accepted file in full, so construction time grows with the
    // tree; the elapsed time is logged.
    files = scan();
    long scanTime = System.currentTimeMillis() - scanStart;
    log.info("Created '{}' for '{}' scanned in {} ms.", MiscUtil.identityToString(this), dir, scanTime);
  }

  public void close() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listener);
  }

  /**
   * Each accepted file is read, hashed, and classified as relevant or not.
   */
  private Map<String, FileInfo> scan() {
    StopWatch sw = log.createStopWatch("DirWatcher#scan");
    try {
      final Map<String, FileInfo> files = new HashMap<String, FileInfo>();

      scan(root, "", new FileHandler() {
        public void handle(String path, File f) {
          byte[] bytes = getBytes(f);
          files.put(path, new FileInfo(f, bytes, isRelevant(path, bytes)));
        }
      });

      return files;
    } finally {
      if (sw != null) sw.stop();
    }
  }

  private void scan(File dir, String path, FileHandler fh) {
    // Paths are relative to the root and use '/', e.g. root/a/b.txt gives "a/b.txt".
    String prefix = "".equals(path) ? "" : path + "/";
    File[] files = dir.listFiles();
    for (File f : files) {
      String filePath = prefix + f.getName();
      if (f.isDirectory()) {
        scan(f, filePath, fh);
      } else {
        if (acceptPath(filePath)) {
          fh.handle(filePath, f);
        }
      }
    }
  }

  private boolean acceptPath(String path) {
    return pathFilter == null || pathFilter.accept(path);
  }

  /**
   * With no filter every file is relevant; a file whose bytes could not be read is not.
   */
  private boolean isRelevant(String path, byte[] bytes) {
    if (relevanceFilter == null) return true;
    if (bytes == null) return false;
    return relevanceFilter.accept(path, bytes);
  }

  public boolean hasChanged() {
    if (failed || dirty) return checkChanged().hasAnyChanged(); else return false;
  }

  /**
   * Returns the union of added and changed paths; removed paths are not included.
   */
  public Set<String> getAddedOrChangedPaths() {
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
   * Synchronized so concurrent callers cannot rescan at once and overwrite the snapshot. With an
   * interval of 2000 and lastScan at 5000, a call at 6000 gets NOTHING_CHANGED and one at 7001
   * rescans. Skipped changes are still seen later, because the snapshot is untouched until then.
   */
  private synchronized ScanResult checkChanged() {
    ScanResult result = NOTHING_CHANGED;
    if ((lastScan + CHECK_INTERVAL) < System.currentTimeMillis()) {
      result = rescan();
      lastScan = System.currentTimeMillis();
    }
    return result;
  }

  /**
   * Shared empty result returned when a rescan is throttled.
   */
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
    // compare a fresh scan against the previous one
    Map<String, FileInfo> newFiles = scan();

    Map<String, FileInfo> oldFiles = new HashMap<String, FileInfo>(files);

    // entries still left in oldFiles after this loop are removed files

    for (Map.Entry<String, FileInfo> e : newFiles.entrySet()) {
      String path = e.getKey();
      FileInfo fi = e.getValue();
      // Removing each matched path from the copy leaves only deleted paths in oldFiles after the
      // loop.
      FileInfo oldFi = oldFiles.remove(path);
      if (oldFi == null) {
        if (log.isTraceEnabled()) log.trace("'{}' added file '{}' relevant={}", MiscUtil.identityToString(this), fi.file, fi.relevant);
        if (fi.relevant) result.added.add(path);
      } else {
        // Both the modification time and the checksum must differ. A file touched with identical
        // content, or rewritten with the same timestamp, is not reported.
        if ((fi.lastModified != oldFi.lastModified) && (fi.hash != oldFi.hash)) {
          if (log.isTraceEnabled()) log.trace("'{}' changed file '{}' isRelevant={} wasRelevant={}", MiscUtil.identityToString(this), fi.file, fi.relevant, oldFi.relevant);
          // Normally a change counts if the file is now relevant. In relevance-only mode it counts
          // only when relevance flipped, e.g. from false to true.
          if ((!detectOnlyRelevanceChanged && fi.relevant) || (detectOnlyRelevanceChanged && fi.relevant != oldFi.relevant)) result.changed.add(path);
        }
      }
    }
    if (!oldFiles.isEmpty()) {
      for (Map.Entry<String, FileInfo> e : oldFiles.entrySet()) {
        String path = e.getKey();
        FileInfo fi = e.getValue();
        if (log.isTraceEnabled()) log.trace("'{}' removed file '{}' relevant={}", MiscUtil.identityToString(this), fi.file, fi.relevant);
        if (fi.relevant) result.removed.add(path);
      }
    }
    // The snapshot is replaced even when nothing was reported, so changes to irrelevant files are
    // absorbed.
    files = newFiles;
    return result;
  }

  private static long hash(byte[] bytes) {
    // Unreadable files hash to 0, so two failed reads compare as equal.
    if (bytes == null) return 0L;
    StopWatch sw = log.createStopWatch("DirWatcher#hash");
    try {
      Checksum check = new Adler32();
      check.update(bytes, 0, bytes.length);
      return check.getValue();
    } finally {
      if (sw != null) sw.stop();
    }
  }

  /**
   * A missing file is logged as a warning and yields null rather than an exception.
   */
  private static byte[] getBytes(File f) {
    StopWatch sw = log.createStopWatch("DirWatcher#getBytes");
    try {
      return IoUtil.getBytesAndClose(new FileInputStream(f));
    } catch (FileNotFoundException e) {
      log.warn("Failed to get bytes for '{}'", f, e);
      return null;
    } finally {
      if (sw != null) sw.stop();
    }
  }

  private static long lastModified(File f) {
    return f.lastModified();
  }

  /**
   * Immutable per-scan record; lastModified is read when it is built, just after the bytes were
   * read.
   */
  private static class FileInfo {
    final File file;
    final long lastModified;
    final long hash;
    final boolean relevant;

    FileInfo(File f, byte[] bytes, boolean relevant) {
      this.file = f;
      this.relevant = relevant;
      this.lastModified = lastModified(file);
      this.hash = hash(bytes);
    }
  }

  private class Listener implements FileEventListener {

    public boolean isRecursive() {
      return true;
    }

    public void onFileAdd(File file) {
      dirty = true;
    }

    public void onFileChange(File file) {
      dirty = true;
    }

    public void onFileRemove(File file) {
      dirty = true;
    }

    public void onFileDirty(File file) {
      dirty = true;
    }

    public void onFailure() {
      failed = true;
      log.info("File events failed on '{}'", MiscUtil.identityToString(DirWatcher.this));
    }
  }

  private interface FileHandler {
    void handle(String path, File f);
  }
}
