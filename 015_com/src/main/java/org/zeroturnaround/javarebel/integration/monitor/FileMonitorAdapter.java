/*
 * Records files and directories to watch and registers listeners for them with
 * ResourceIntegrationFactory. isDirty combines the listeners' dirty flags with a last-modified
 * scan of plain files. Three DirtyListener instances cover parent directories of plain files,
 * watched directories and recursive directories. isDirty looks at them at most once per
 * CHECK_INTERVAL, and reset clears every flag and restarts the interval. A failed registration
 * sets failed, which makes monitors with directories report dirty and makes file-only monitors
 * rescan timestamps.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Tracks changes of monitored files and directories through file listeners.
 */
@SuppressWarnings("all")
public class FileMonitorAdapter {

  static final Logger log = LoggerFactory.getLogger("FileMonitorAdapter");
  /**
   * Read once when the class initializes and compared against System.currentTimeMillis, so it is
   * in milliseconds.
   */
  private final static int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  /**
   * Holds every canonical path passed in, file or directory, so a repeated add is rejected; files
   * below keeps only plain files with the last timestamp seen.
   */
  private final Set<File> monitoredFiles = Collections.synchronizedSet(new HashSet<File>());

  private final Map<File, Long> files = Collections.synchronizedMap(new HashMap<File, Long>());

  /**
   * isDirty reads the dirty flags of the inner listeners directly, while the wrapped forms from
   * WeakUtil.weak are the ones registered and later removed in destroy.
   */
  private final DirtyListener innerDirListener = new DirtyListener(this);
  private final FileEventListener listenerDir = WeakUtil.weak(innerDirListener);
  private final DirtyListener innerFileListener = new DirtyListener(this);
  private final FileEventListener listenerFile = WeakUtil.weak(innerFileListener);
  private final DirtyListener innerRecursiveListener = new DirtyListener(this, true);
  private final FileEventListener listenerRecursive = WeakUtil.weak(innerRecursiveListener);

  /**
   * When true, change and remove events are ignored, while add and dirty events still mark a
   * listener dirty.
   */
  final boolean onlyAdd;

  private volatile long lastScan = System.currentTimeMillis();
  
  volatile boolean failed = false;
  private volatile boolean directories = false;

  /**
   *  Default FileAdapter
   */
  public FileMonitorAdapter() {
    this(false);
  }

  /**
   * @param onlyAdd Ignore all file changes except add
   */
  public FileMonitorAdapter(boolean onlyAdd) {
    this.onlyAdd = onlyAdd;
    log.info("Created " + MiscUtil.identityToString(this) + " with d=" + MiscUtil.identityToString(listenerDir) + " and f=" + MiscUtil.identityToString(listenerFile) + "and r=" + MiscUtil.identityToString(listenerRecursive));
  }

  public void addFile(File file) {
    try {
      // A canonical path makes relative or linked spellings of one file hit the same set entry; on
      // IOException the absolute path is used instead.
      file = file.getCanonicalFile();//Ensure non relative paths
    } catch (IOException e) {
      file = file.getAbsoluteFile();
    }
    // A missing path is not recorded, so the same path can still be added once it exists.
    if (!file.exists())
      return;
    if (!monitoredFiles.add(file))
      return;
    // A plain file is watched through its parent directory, and its current timestamp is stored;
    // any event in that directory marks the file listener, and isDirty then confirms it by
    // comparing timestamps.
    if (!file.isDirectory()) {
      files.put(file, file.lastModified());
      if (!ResourceIntegrationFactory.getInstance().addFileListener(file.getParentFile(), listenerFile)) {
        failed = true;
      }
      return;
    } else {
      directories = true;
      if (!ResourceIntegrationFactory.getInstance().addFileListener(file, listenerDir)) {
        failed = true;
      }
      return;
    }
  }

  public void addRecursiveDir(URL url) {
    if (ResourceUtils.isFileURL(url))
      addRecursiveDir(ResourceUtils.getFile(url));
  }

  public void addRecursiveDir(RebelSource rs) {
    addRecursiveDir(rs.getDir());
  }

  public void addRecursiveDir(File file) {
    // The directories flag is set before the duplicate check, and a path that is not a directory
    // is recorded without a listener.
    directories = true;
    try {
      file = file.getCanonicalFile();
    } catch (IOException e) {
      file = file.getAbsoluteFile();
    }
    if (!monitoredFiles.add(file))
      return;
    if (file.isDirectory() && !ResourceIntegrationFactory.getInstance().addFileListener(file, listenerRecursive)) {
      failed = true;
    }
  }

  public boolean hasAnyPaths() {
    return monitoredFiles.size() > 0;
  }

  public boolean isDirty() {
    synchronized (files) {
      // Example: with an interval of 1000 and lastScan 5000, a check happens only once the clock
      // passes 6000; when nothing is flagged, only lastScan moves forward and no reset runs.
      if (lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {
        log.trace("Checking {} for changes {}", this);
        if (failed || isAnyDirty()) {
          // Example: directories true, directory listener dirty, failed false gives true; with
          // files only, the file listener dirty and unchanged timestamps give false.
          boolean dirty = failed && directories;//Double precaution if both dir and simple file fail
          
          if (directories && (innerDirListener.dirty || innerRecursiveListener.dirty))
            dirty = true;
            // When failed and directories both hold, the result is already true, so the timestamp
            // scan is skipped.
            if ((innerFileListener.dirty || failed) && !(failed && directories)) {
            dirty |= checkFiles();
          }

          // Flags are cleared even when the result is false; nothing in this class clears failed,
          // so once set, every later interval reaches this branch.
          reset();
          return dirty;
        } else {//Silent
          lastScan = System.currentTimeMillis();
        }
      }
    }
    return false;
  }
  
  /**
   * Stored timestamps are updated as changes are found, so each change is reported once; iterating
   * the synchronized map is covered by the lock isDirty holds on files.
   */
  private boolean checkFiles() {
    final StopWatch w = log.createStopWatch("DirtyCheck");
    try {
      boolean isDirty = false;
      for (Map.Entry<File, Long> entry : files.entrySet()) {
        long lastModified = entry.getKey().lastModified();
        if (lastModified != entry.getValue()) {
          entry.setValue(lastModified);
          isDirty = true;
        }
      }
      return isDirty;
    } finally {
      if (w != null)
        w.stop();
    }
  }

  private boolean isAnyDirty() {
    return innerDirListener.dirty || innerFileListener.dirty || innerRecursiveListener.dirty;
  }

  public void reset() {
    innerDirListener.reset();
    innerFileListener.reset();
    innerRecursiveListener.reset();
    lastScan = System.currentTimeMillis();
  }

  @Override
  public String toString() {
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    return MiscUtil.identityToString(this) + " scanned at " + df.format(new Date(lastScan)) + (isAnyDirty() ? " dirty" : "") + (failed ? " failed" : "") + (directories ? " directories" : "") + (files.size() > 0 ? " files:" + files.size() : "");
  }

  /**
   * Flags and failed are left as they are, and only the listeners and both collections are
   * cleared.
   */
  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerDir);
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerFile);
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerRecursive);
    files.clear();
    monitoredFiles.clear();
  }

  static class DirtyListener implements FileEventListener {

    private final boolean recursive;
    volatile boolean dirty;
    final FileMonitorAdapter monitor;

    DirtyListener(FileMonitorAdapter monitor) {
      this(monitor, false);
    }
    
    DirtyListener(FileMonitorAdapter monitor, boolean recursive) {
      this.monitor = monitor;
      this.recursive = recursive;
    }

    public boolean isRecursive() {
      return recursive;
    }

    public void onFileAdd(File f) {
      // Only the first event after a reset is logged, though every event sets the flag.
      if (!dirty)
        log.info("{} detected adding of {}", MiscUtil.identityToString(this), f);
      dirty = true;
    }

    public void onFileChange(File f) {
      if (!monitor.onlyAdd) {
        if (!dirty)
          log.info("{} detected change in {}", MiscUtil.identityToString(this), f);
        dirty = true;
      }
    }

    public void onFileRemove(File f) {
      if (!monitor.onlyAdd) {
        if (!dirty)
          log.info("{} detected removing of {}", MiscUtil.identityToString(this), f);
        dirty = true;
      }
    }

    public void onFileDirty(File f) {
      if (!dirty)
        log.info("{} detected dirty event on {}", MiscUtil.identityToString(this), f);
      dirty = true;
    }

    /**
     * Any listener's failure marks the whole owning adapter as failed.
     */
    public void onFailure() {
      monitor.failed = true;
    }

    void reset() {
      dirty = false;
    }

    @Override
    public String toString() {
      return MiscUtil.identityToString(this) + (recursive ? " is recursive" : "") + (dirty ? " is dirty" : "") + " in " + MiscUtil.identityToString(monitor);
    }
  }
}
