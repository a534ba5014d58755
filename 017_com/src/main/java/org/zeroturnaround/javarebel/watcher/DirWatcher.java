package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Watch directory for changes. <br>
 * Files which do not pass {@link PathFilter} are ignored; files whose bytes can't be read for {@link ResourceByteFilter} are treated as not relevant.
 */
public class DirWatcher implements Watcher {
  private static final Logger log = LoggerFactory.getLogger("DirWatcher");
  /**
   * Both settings are read once at class load; later configuration changes do not reach existing
   * watchers.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  /**
   * @param dir - directory to watch.
   * @param pf - path filter
   * @param rf - resource filter for relevance
   * @param detectOnlyRelevanceChanged - flag whether change detection is limited to relevance changes only
   * @return watcher for files in this dir
   */
  public static DirWatcher make(File dir, PathFilter pf, ResourceByteFilter rf, boolean detectOnlyRelevanceChanged) {
    return new DirWatcher(dir, pf, rf, detectOnlyRelevanceChanged);
  }

  /**
   * @param dir - directory to watch.
   * @param pf - path filter
   * @return watcher for files in this dir
   */
  public static DirWatcher make(File dir, PathFilter pf) {
    return make(dir, pf, null, false);
  }

  /** Filter for watched paths */
  private final PathFilter pathFilter;
  /** Filter for watched resources */
  private final ResourceByteFilter relevanceFilter;
  /** Flag whether to detect only relevance changes */
  private final boolean detectOnlyRelevanceChanged;
  /** Current state of files (of filtered paths) */
  private volatile Map files;
  /** Time of last scan */
  private volatile long lastScan = System.currentTimeMillis();
  /** Dirty flag */
  private volatile boolean dirty = false;
  /** Failure flag */
  private volatile boolean failed = false;
  /** Initialized flag */
  private volatile boolean initialized = false;
  /** Master directory watcher for this */
  private final MasterDirWatcher master;
  /** Revision of the master scan of files */
  private volatile int currentRevision = 0;

  private DirWatcher(File dir, PathFilter pf, ResourceByteFilter rf, boolean detectOnlyRelevanceChanged) {
    if (dir == null) {
      throw new IllegalArgumentException("file should not be null");
    }
    if (!dir.isDirectory()) {
      log.info("File '{}' is not a directory", dir);
      throw new IllegalArgumentException("file should be directory");
    }
    this.pathFilter = pf;
    this.relevanceFilter = rf;
    // Relevance-only detection needs a relevance filter; with rf null the flag is forced false.
    this.detectOnlyRelevanceChanged = detectOnlyRelevanceChanged && rf != null;
    // this is handed to the master only after every final field is assigned.
    this.master = MasterDirWatcher.make(dir, this);
    log.info("Created '{}' for '{}' master='{}'.", new Object[] {MiscUtil.identityToString(this), dir, master});
  }

  /**
   * Initialize internal watcher variables.
   * @param m - master dir watcher
   */
  void initialize(MasterDirWatcher m) {
    try {
      // If the scan throws, files stays null but initialized is still set in finally, so waiters
      // in getPaths are released instead of blocking.
      files = scan(m);
    } catch (Throwable t) {
      log.error("Initialize failed for '" + MiscUtil.identityToString(this) + "' with master='" + m + "'." + t.getMessage(), t);
    } finally {
      synchronized (this) {
        initialized = true;
        this.notifyAll();
      }
    }
  }

  /** Mark as dirty, something has changed */
  void makeDirty() {
    // The check only keeps the log to one line per transition; it is not atomic, so two threads
    // may both log.
    if (!dirty) {
      log.info("Make dirty '{}' master='{}'.", MiscUtil.identityToString(this), master);
      dirty = true;
    }
  }

  /** Mark as failed */
  void makeFailed() {
    if (!failed) {
      log.info("Make failed '{}' master='{}'.", MiscUtil.identityToString(this), master);
      failed = true;
    }
  }

  /**
   * @return true if this is watching class files (or multifilter where this is defined)
   */
  boolean watchesOnlyClassFiles() {
    return isClassPathFilter(pathFilter);
  }

  /**
   * @param pathFilter to check
   * @return true if this is class filter (or multifilter where this is defined)
   */
  private static boolean isClassPathFilter(PathFilter pathFilter) {
    if (pathFilter instanceof ClassFilePathFilter) {
      return true;
    } else if (pathFilter instanceof MultiPathFilter) {
      MultiPathFilter mpf = (MultiPathFilter)pathFilter;
      // Recurses, so a class filter nested at any depth inside multi-filters is found.
      for (PathFilter child : mpf.filters) {
        if (isClassPathFilter(child)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @return scanned files of the master
   */
  private Map scan() {
    if (TEST_MODE) {
      log.info("Scan '{}' master='{}'.", MiscUtil.identityToString(this), master);
    }
    return scan(master);
  }

  /**
   * @param m - master dir watcher
   * @return map of path to info, filtered and with info correctly set.
   */
  private Map scan(MasterDirWatcher m) {
    Map res = new HashMap();
    MasterDirWatcher.Scan s = m.getCurrentScan();
    for (Iterator i = s.getFiles().entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry)i.next();
      String p = (String)e.getKey();
      MasterFileInfo fi = (MasterFileInfo)e.getValue();
      // The master keeps removed files listed (last seen in an older revision) until every
      // watcher has scanned past them.
      if (fi.revisionLastSeen < s.getRevision()) {
        continue;
      }
      // Paths rejected by the path filter are left out entirely. Irrelevant paths are kept with
      // relevant=false so a later relevance flip can be detected.
      if (acceptPath(p)) {
        res.put(p, new DirWatcher$FileInfo(fi, isRelevant(p, fi.file)));
      }
    }
    currentRevision = s.getRevision();
    return res;
  }

  /**
   * @return revision of the master scan that the current files were taken from
   */
  int getCurrentRevision() {
    return currentRevision;
  }

  private boolean acceptPath(String path) {
      return pathFilter == null || pathFilter.accept(path);
    }

  private boolean isRelevant(String path, File f) {
      if (relevanceFilter == null) {
        return true;
      } else {
        byte[] b = getBytes(f);
        // A file that cannot be opened counts as not relevant rather than failing the scan.
        if (b == null) {
          return false;
        } else {
          return relevanceFilter.accept(path, b);
        }
      }
    }

  /**
   * @return true if changed
   */
  public boolean hasChanged() {
    // The master is checked first because it is what sets dirty or failed. The rescan runs only
    // when one of them is set.
    master.checkChanged();
    // A true result consumes the rescan: files is replaced, so a following getAddedOrChangedPaths
    // sees no difference for the same paths.
    return (failed || dirty) && checkChanged().hasAnyChanged();
  }

  /**
   * @return paths that exist (filtered)
   */
  public Set getPaths() {
    waitInitialized();
    // Blocks until initialize has run; a failed initial scan yields an empty set.
    return files != null ? files.keySet() : Collections.EMPTY_SET;
  }

  private void waitInitialized() {
    if (!initialized) {
      synchronized (this) {
        try {
          while (!initialized) {
            // The bounded wait inside the loop rechecks the flag at least every 500 ms.
            this.wait(500);
          }
        } catch (InterruptedException e) {
          // The interrupt status is restored before rethrowing unchecked, so callers up the stack
          // can still see it.
          Thread.currentThread().interrupt();
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * @return changed and added paths or empty set.
   */
  public Set getAddedOrChangedPaths() {
    master.checkChanged();
    // Removed paths are never reported here, only added and changed ones.
    if (failed || dirty) {
      // removed are not added
      DirWatcher$ScanResult rr = checkChanged();
      if (rr.hasAnyChanged()) {
        Set s = new HashSet();
        s.addAll(rr.added);
        s.addAll(rr.changed);
        return s;
      } else { // removed here are simply skipped
        return Collections.EMPTY_SET;
      }
    } else {
      return Collections.EMPTY_SET;
    }
  }

  public File getRoot() {
    return master.root;
  }

  /**
   * @return scan result
   */
  private synchronized DirWatcher$ScanResult checkChanged() {
    if (TEST_MODE) {
      log.info("Check changed '{}' master='{}' initialized='{}' timeout='{}'.", new Object[] {MiscUtil.identityToString(this), master, initialized, lastScan + CHECK_INTERVAL < System.currentTimeMillis()});
    }
    DirWatcher$ScanResult r = NOTHING_CHANGED;
    // Throttled: with a 2000 ms interval, a scan at 10000 and a call at 11500 returns
    // NOTHING_CHANGED. If the root is missing nothing is scanned and dirty stays set.
    if (initialized && getRoot().exists() && lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {
      r = rescan();
      // lastScan is taken after the rescan, so the interval counts from the end of the scan.
      lastScan = System.currentTimeMillis();
    }
    return r;
  }

  /** Instance that can be reused for nothing changed */
  private static final DirWatcher$ScanResult NOTHING_CHANGED = new DirWatcher$ScanResult();

  /**
   * @return changes from latest scan
   */
  private DirWatcher$ScanResult rescan() {
    if (TEST_MODE) {
      log.info("Rescan '{}' master='{}'.", MiscUtil.identityToString(this), master);
    }
    DirWatcher$ScanResult r = new DirWatcher$ScanResult();
    // Cleared before the scan, so a master rescan that marks this dirty meanwhile is not lost.
    dirty = false;
    Map filesNew = scan();
    // Copied so entries can be removed while matching; whatever is left afterwards are the removed
    // paths.
    Map filesOld = new HashMap(files);
    for (Iterator i = filesNew.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry)i.next();
      String path = (String)e.getKey();
      DirWatcher$FileInfo n = (DirWatcher$FileInfo)e.getValue();
      DirWatcher$FileInfo o = (DirWatcher$FileInfo)filesOld.remove(path);
      if (o == null) {
        if (log.isTraceEnabled()) {
          log.trace("'{}' added file '{}' relevant={}", new Object[] {MiscUtil.identityToString(this), n.file, n.relevant});
        }
        if (n.relevant) {
          r.added.add(path);
        }
      } else {
        // modified condition
        boolean modified = n.lastModified != o.lastModified && (n.ignoreHash || n.hash != o.hash);
        if (modified) {
          if (log.isTraceEnabled()) {
            log.trace("'{}' changed file '{}' isRelevant={} wasRelevant={}", new Object[] {MiscUtil.identityToString(this), n.file, n.relevant, o.relevant});
          }
          // Normally a change counts if the file was relevant before or after. In relevance-only
          // mode it counts only when relevance flips.
          boolean changed = (
              // relevance detection not turned on
              (!detectOnlyRelevanceChanged && (n.relevant || o.relevant))
                  ||
              // relevance detection turned on - compare for change
              (detectOnlyRelevanceChanged && (n.relevant != o.relevant))
          );
          if (changed) {
            r.changed.add(path);
          }
        }
      }
    }
    if (!filesOld.isEmpty()) {
      for (Iterator i = filesOld.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry)i.next();
        String path = (String)e.getKey();
        DirWatcher$FileInfo o = (DirWatcher$FileInfo)e.getValue();
        if (log.isTraceEnabled()) {
          log.trace("'{}' removed file '{}' relevant={}", new Object[] {MiscUtil.identityToString(this), o.file, o.relevant});
        }
        if (o.relevant) {
          r.removed.add(path);
        }
      }
    }
    files = filesNew;
    return r;
  }

  public String toString() {
    return MiscUtil.identityToString(this) + " " + dirty + " " + failed + " " + initialized + " with master: "  + master;
  }

  private static byte[] getBytes(File f) {
    StopWatch sw = log.createStopWatch("DirWatcher#getBytes");
      try {
        return IoUtil.getBytesAndClose(new FileInputStream(f));
      } catch (FileNotFoundException e) {
        log.warn("Failed to get bytes for '{}'", f, e);
        // A null result makes isRelevant treat the file as not relevant.
        return null;
      } finally {
        // sw may be null; it is stopped on every path, including the not-found return.
        if (sw != null) sw.stop();
      }
    }
}
