/*
 * Tracks whether watched files or directories have changed by combining pushed events with a
 * throttled poll. addFile and addRecursiveDir register DirtyListener instances, wrapped by
 * WeakUtil.weak, with the resource integration. These listeners set the shared dirty and failed
 * flags. isDirty only looks further once the check interval has passed and there was an event, a
 * failure, or the integration is disabled. For plain file sets it compares stored modification
 * times. reset marks the current state as seen without scanning.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * All thread safe pieces are inside synchronized blocks on files map
 */
public class FileMonitorAdapter {

  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Maps each canonical plain file to the modification time last recorded for it. Directories are
   * not stored here; they set the directories flag.
   */
  private final Map<File,Long> files = Collections.synchronizedMap(new HashMap<File, Long>());
  private final FileEventListener innerListener = new DirtyListener(this, false);
  private final FileEventListener listener = WeakUtil.weak(innerListener);
  private final FileEventListener innerRecursiveListener = new DirtyListener(this, true);
  private final FileEventListener listenerRecursive = WeakUtil.weak(innerRecursiveListener);
  /**
   * When true, change and remove events leave dirty unset, while add, dirty and failure events
   * still mark it.
   */
  final boolean onlyAdd;
  /**
   * Starts at construction time, so isDirty returns false during the first check interval.
   */
  private volatile long lastScan = System.currentTimeMillis();
  volatile boolean dirty = false;
  /**
   * Nothing here clears failed, so once set, every call after an elapsed interval goes on to the
   * scan branch.
   */
  volatile boolean failed = false;
  private volatile boolean directories = false;

  public FileMonitorAdapter() {
    this(false);
  }

  public FileMonitorAdapter(boolean onlyAdd) {
    this.onlyAdd = onlyAdd;

    LoggerFactory.getInstance().info("Created " + MiscUtil.identityToString(this) + " with " + MiscUtil.identityToString(listener) + " and " + MiscUtil.identityToString(listenerRecursive));
  }

  public void addFile(File file) {
    try {
      // Canonicalising makes one file added through different paths share one map key. If that
      // fails, the absolute path is used.
      file = file.getCanonicalFile();
    } catch (IOException e) {
      file = file.getAbsoluteFile();
    }
    if (!file.isDirectory()) {
      files.put(file, file.lastModified());
      // A single file is watched through its parent directory.
      ResourceIntegrationFactory.getInstance().addFileListener(file.getParentFile(), listener);
    } else {
      directories = true;
      ResourceIntegrationFactory.getInstance().addFileListener(file, listener);
    }
  }

  public void addRecursiveDir(File file) {
    directories = true;
    try {
      file = file.getCanonicalFile();
    } catch (IOException e) {
      file = file.getAbsoluteFile();
    }
    if (file.isDirectory()) {
      ResourceIntegrationFactory.getInstance().addFileListener(file, listenerRecursive);
    }
  }

  public boolean isDirty() {
    synchronized (files) {
      // Example: with an interval of 3000 and lastScan at 10000, a call at 12000 returns false
      // even when dirty. At 13500, 13000 < 13500 and dirty is set, so it scans.
      if (lastScan + CHECK_INTERVAL < System.currentTimeMillis()
              && (failed || dirty || !ResourceIntegrationFactory.getInstance().isEnabled())) {
        boolean result = false;
        // With any directory watched, or no stored files, there are no timestamps to compare, so
        // the event or failure itself counts as the change.
        if (directories || files.size() == 0) {
          result = true;
        } else {
          StopWatch sw = LoggerFactory.getLogger("Util").createStopWatch("DirtyCheck");
          try {
            for (File f : files.keySet()) {
              long modifiedTime = f.lastModified();
              // Any differing time, earlier or later, counts as a change and is stored so the next
              // scan compares against it.
              if (modifiedTime != files.get(f)) {
                files.put(f, modifiedTime);
                result = true;
              }
            }
          } finally {
            if (sw != null) sw.stop();
          }
        }
        // Dirty is cleared and the interval restarted even when the result is false, so the same
        // event is not reported twice.
        dirty = false;
        lastScan = System.currentTimeMillis();
        return result;
      }
      return false;
    }
  }

  /**
   * Accepts the current state without scanning and restarts the interval wait.
   */
  public void reset() {
    dirty = false;
    lastScan = System.currentTimeMillis();
  }

  public String toString() {
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    return MiscUtil.identityToString(this) + " scanned at " + sdf.format(new Date(lastScan)) + (dirty ? " dirty": "") + (failed ? " failed": "")+ (directories ? " directories" :"")+(files.size() > 0 ? " files:" + files.size() : "");
  }

  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listener);
    files.clear();
  }

  /**
   * Flags its adapter on file events. isRecursive returns the flag given at construction, which is
   * what separates listenerRecursive from listener.
   */
  static class DirtyListener implements FileEventListener {

    private final boolean recursive;
    final FileMonitorAdapter adapter;

    DirtyListener(FileMonitorAdapter adapter, boolean recursive) {
      this.adapter = adapter;
      this.recursive = recursive;
    }

    public boolean isRecursive() { return recursive; }

    public void onFileAdd(File file) {
      adapter.dirty = true;
    }

    public void onFileChange(File file) {
      if (!adapter.onlyAdd) {
        adapter.dirty = true;
      }
    }

    public void onFileRemove(File file) {
      if (!adapter.onlyAdd) {
        adapter.dirty = true;
      }
    }

    public void onFileDirty(File file) {
      adapter.dirty = true;
    }

    public void onFailure() {
      adapter.failed = true;
    }
  }

}
