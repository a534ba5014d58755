/*
 * Keeps one snapshot per root directory, mapping each file path relative to the root to its
 * timestamp and Adler-32 checksum, and shares it with the DirWatchers registered for that root.
 * The constructor registers a recursive file listener and starts a daemon thread for the first
 * scan, after which initialize hands the snapshot to the registered watchers. File events only set
 * dirty; the rescan itself runs lazily when a watcher calls checkChanged. A rescan reuses the
 * checksums of files whose timestamp is unchanged and marks the watchers dirty. The watchers set
 * and watcher initialization are guarded by lock, and the static registry by the class monitor.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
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

/**
 * One MasterDirWatcher per root directory.
 * A single MasterDirWatcher is backed by one File event registration,
 * but can be used by multiple DirWatchers to reduce the work.
 * The DirWatchers have distinct master DirWatchers if the
 * root directories are different.
 *
 */
class MasterDirWatcher {

  private static final Logger log = LoggerFactory.getLogger("MasterDirWatcher");

  //TODO move to configurator
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  private final File root;
  private volatile Map<String, MasterFileInfo> files;
  private final Listener listenerImpl = new Listener();
  private final FileEventListener listener = WeakUtil.weak(listenerImpl);

  private volatile long lastScan = System.currentTimeMillis();
  private volatile boolean dirty = false;
  private volatile boolean failed = false;
  private volatile boolean initialized = false;

  /**
   * Lookup uses File.equals, so two File objects for the same path share one master.
   */
  private static final Map<File, MasterDirWatcher> masterWatchers = new WeakHashMap<File, MasterDirWatcher>();

  public static synchronized MasterDirWatcher make(File dir, DirWatcher dw) {
    if (dir == null) {
      throw new IllegalArgumentException("file should not be null");
    }
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("file should be directory");
    }

    boolean newWatcher = false;

    MasterDirWatcher mdw = masterWatchers.get(dir);
    if (mdw == null) {
      newWatcher = true;
      mdw = new MasterDirWatcher(dir);
      masterWatchers.put(dir, mdw);
    }

    // When an existing master's first scan has finished, the background loop over watchers has
    // already run, so the new watcher is initialized here instead.
    synchronized (mdw.lock) {
      mdw.watchers.add(dw);
      if (mdw.initialized && !newWatcher) {
        // every new DW needs initializing
        mdw.initialize(dw);
      }
    }
    return mdw;
  }

  // XXX may need to store/clean master dir watchers with a reaper

  // TODO determine whether/how to clean master DirWatchers from memory

  private Set<DirWatcher> watchers = WeakUtil.createWeakHashSet();
  private final Object lock = new Object();

  private MasterDirWatcher(File dir) {
    this.root = dir;
    // A false return marks the master failed from the start, so checkChanged rescans every
    // interval without waiting for events.
    if (!ResourceIntegrationFactory.getInstance().addFileListener(root, listener)) {
      failed = true;
    }
    log.info("Created '{}' for '{}'.", MiscUtil.identityToString(this), dir);
    // The first scan runs on a daemon thread so that make, which holds the class lock, does not
    // wait for the tree walk; until the scan ends, files is null and initialized is false.
    Thread t = new Thread(new Runnable() {
      public void run() {
        long scanStart = System.currentTimeMillis();
        // note, at this point the dirty flag is neither used nor modified
        files = scan();
        long scanTime = System.currentTimeMillis() - scanStart;
        log.info("Initialized '{}' for '{}' scanned in {} ms.", MiscUtil.identityToString(MasterDirWatcher.this), root, scanTime);
        initialize();
      }
    });
    t.setDaemon(true);
    t.start();
  }

  private void initialize() {
    synchronized (lock) {
      initialized = true;
      for (DirWatcher dw : watchers) {
        initialize(dw);
      }
    }
  }

  /**
   * Passes on flags raised by events that came before or during the first scan, so the watcher
   * rescans at its next check.
   */
  private void initialize(DirWatcher dw) {
    dw.initialize(this);
    // there have already been some file events -- will be cleared during next detection
    if (dirty) {
      dw.makeDirty();
    }
    if (failed) {
      dw.makeFailed();
    }
  }

  Map<String, MasterFileInfo> getFiles() {
    return files;
  }

  private Map<String, MasterFileInfo> scan() {
    return scan(null);
  }

  /**
   * With an existing map, looking up each path lets createFileInfo skip reading unchanged files;
   * with null, every file is read and hashed.
   */
  private Map<String, MasterFileInfo> scan(final Map<String, MasterFileInfo> existing) {
    StopWatch sw = log.createStopWatch("MasterDirWatcher#" + ((existing != null) ? "re" : "") + "scan");
    try {
      final Map<String, MasterFileInfo> files = new HashMap<String, MasterFileInfo>();
      scan(root, "", new FileHandler() {
        @Override
        public void handle(String path, File f) {
          MasterFileInfo old = existing != null ? existing.get(path) : null;
          files.put(path, createFileInfo(f, old));
        }
      });
      return files;
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }

  }

  /**
   * Content is read again only when the timestamp moved; e.g. an old entry at 1000 with the file
   * still at 1000 keeps the old hash, while 1200 triggers a read. An unreadable file hashes to 0.
   */
  private MasterFileInfo createFileInfo(File file, MasterFileInfo existing) {
    long lastModified = lastModified(file);
    if (existing == null) {
      return new MasterFileInfo(file, lastModified, hash(getBytes(file)));
    }
    long hash = (lastModified == existing.lastModified) ? existing.hash : hash(getBytes(file));
    return new MasterFileInfo(file, lastModified, hash);
  }

  /**
   * Builds paths relative to root with '/' separators, so B.class in subdirectory a becomes
   * "a/B.class"; directories themselves get no entry.
   */
  private void scan(File dir, String path, FileHandler fh) {
    String prefix = "".equals(path) ? "" : path + "/";
    File[] files = dir.listFiles();
    // directory may have been removed meanwhile
    if (files == null) {
      return;
    }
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
    return true;
  }

  synchronized void checkChanged() {
    // Runs only after the first scan, when events arrived or the listener failed, and at most once
    // per CHECK_INTERVAL ms; synchronized so that watchers calling at the same time don't rescan
    // together.
    if (initialized && (failed || dirty) && lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {
      rescan();
      lastScan = System.currentTimeMillis();
    }
  }

  private void rescan() {
    // Cleared before the scan, so an event during it sets dirty again.
    dirty = false;
    // A copy is taken because the trace loop removes matched entries from it, leaving the removed
    // paths for the last loop.
    Map<String, MasterFileInfo> oldFiles = new HashMap<String, MasterFileInfo>(files);
    Map<String, MasterFileInfo> newFiles = scan(oldFiles);
    if (log.isTraceEnabled()) {
      for (Map.Entry<String, MasterFileInfo> e : newFiles.entrySet()) {
        String path = e.getKey();
        MasterFileInfo fi = e.getValue();
        MasterFileInfo oldFi = oldFiles.remove(path);
        if (oldFi == null) {
          log.trace("'{}' added file '{}'", MiscUtil.identityToString(this), fi.file);
        } else if (fi.lastModified != oldFi.lastModified && fi.hash != oldFi.hash) {
          log.trace("'{}' changed file '{}'", MiscUtil.identityToString(this), fi.file);
        }
      }
      // remaining entries were removed
      for (MasterFileInfo fi : oldFiles.values()) {
        log.trace("'{}' removed file '{}'", MiscUtil.identityToString(this), fi.file);
      }
    }
    // Every watcher is marked dirty after any rescan, even when nothing differs; each DirWatcher
    // then finds its own differences by diffing.
    files = newFiles;
    synchronized (lock) {
      for (DirWatcher dw : watchers) {
        dw.makeDirty();
      }
    }
  }

  private static long hash(byte[] bytes) {
    if (bytes == null) { return 0; }
    StopWatch sw = log.createStopWatch("MasterDirWatcher#hash");
    try {
      Checksum check = new Adler32();
      check.update(bytes, 0, bytes.length);
      return check.getValue();
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private static byte[] getBytes(File f) {
    StopWatch sw = log.createStopWatch("MasterDirWatcher#getBytes");
    try {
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

  private static long lastModified(File f) {
    return f.lastModified();
  }

  static class MasterFileInfo {
    final File file;
    final long lastModified;
    final long hash;
    MasterFileInfo(File f, long lastModified, long hash) {
      this.file = f;
      this.lastModified = lastModified;
      this.hash = hash;
    }
  }

  private interface FileHandler {
    void handle(String path, File f);
  }

  /**
   * Events only raise dirty, which puts off all disk work until the next checkChanged, while a
   * failure is passed at once to every watcher so they keep polling.
   */
  private class Listener implements FileEventListener {

    @Override
    public boolean isRecursive() {
      return true;
    }

    @Override
    public void onFileAdd(File file) {
      dirty = true;
    }

    @Override
    public void onFileChange(File file) {
      dirty = true;
    }

    @Override
    public void onFileRemove(File file) {
      dirty = true;
    }

    @Override
    public void onFileDirty(File file) {
      dirty = true;
    }

    @Override
    public void onFailure() {
      failed = true;
      synchronized (lock) {
        for (DirWatcher dw : watchers) {
          dw.makeFailed();
        }
      }
      log.info("File events failed on '{}'", MiscUtil.identityToString(MasterDirWatcher.this));
    }

  }

}
