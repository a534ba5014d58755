/*
 * Tracks files and directories and answers whether any of them changed, evaluating at most once
 * per configured check interval. Directories, and the parent directories of plain files, are
 * registered with the resource integration through weak wrappers around three DirtyListener
 * instances, which only raise a dirty flag. For each plain file, the last-modified time is also
 * recorded in a synchronized map. isDirty combines the listener flags, a sticky failed flag and a
 * timestamp comparison of recorded files, then resets the flags. destroy unregisters the listeners
 * and empties the map.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import com.talnolio.javarebel.tO;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class FileMonitorAdapter {
  /**
   * Minimum milliseconds between evaluations in isDirty. Calls made inside this window return
   * false.
   */
  private final static int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  
  /**
   * Maps each canonical non-directory file to its last seen modification time, stored as the Long
   * produced by tO.a. Its monitor also serialises isDirty.
   */
  private final Map files = Collections.synchronizedMap(new HashMap());
  
  private final DirtyListener innerDirListener = new DirtyListener(this, false);
  /**
   * Only the wrapper returned by WeakUtil.weak is registered with the integration. isDirty reads
   * the dirty flag of the inner listener.
   */
  private final FileEventListener listenerDir = (FileEventListener) WeakUtil.weak(innerDirListener);
  
  private final DirtyListener innerFileListener = new DirtyListener(this, false);
  private final FileEventListener listenerFile = (FileEventListener) WeakUtil.weak(innerFileListener);
  
  private final DirtyListener innerRecursiveListener = new DirtyListener(this, true);
  private final FileEventListener listenerRecursive = (FileEventListener) WeakUtil.weak(innerRecursiveListener);
  
  /**
   * When true, change and remove events are ignored, and only add or dirty events mark a listener
   * dirty.
   */
  private final boolean onlyAdd;
  
  private volatile long lastScan = System.currentTimeMillis();
  /**
   * Set when a listener registration returns false or a listener reports failure. Nothing clears
   * it, so every later evaluation in isDirty returns true.
   */
  private volatile boolean failed = false;
  private volatile boolean directories = false;
  
  public FileMonitorAdapter() {
    this(false);
  }
    
  public FileMonitorAdapter(boolean onlyAdd) {
    this.onlyAdd = onlyAdd;
    LoggerFactory.getLogger("Util").info("Created " + MiscUtil.identityToString(this) + " with d=" + MiscUtil.identityToString(listenerDir) + " and f=" + MiscUtil.identityToString(listenerFile) + "and r=" + MiscUtil.identityToString(listenerRecursive));
  }

  public void addFile(File f) {
    // The canonical form is preferred. If resolving it throws an IOException, the absolute path is
    // used instead.
    try { f = f.getCanonicalFile(); } catch (IOException ignore) { f = f.getAbsoluteFile(); }
    // Paths that do not exist yet are ignored, so a file created later is never monitored by this
    // call.
    if(! f.exists()) return;
    if(f.isDirectory()) {
      directories = true;
      if(!ResourceIntegrationFactory.getInstance().addFileListener(f, listenerDir)) failed = true;
    }
    else {
      // A plain file is watched through its parent directory. The recorded time lets checkFiles
      // tell whether an event in that directory actually touched a monitored file.
      files.put(f, tO.a(f.lastModified()));
      if(!ResourceIntegrationFactory.getInstance().addFileListener(f.getParentFile(), listenerFile)) failed = true;
    }
  }

  public void addRecursiveDir(URL url) {
    if (ResourceUtils.isFileURL(url)) {
      addRecursiveDir(ResourceUtils.getFile(url));
    }
  }

  public void addRecursiveDir(RebelSource resource) {
    addRecursiveDir(resource.getDir());
  }

  public void addRecursiveDir(File dir) {
    // Set even when dir turns out not to be a directory and nothing gets registered.
    directories = true;
    try {
      dir = dir.getCanonicalFile();
    }
    catch (IOException e) {
      dir = dir.getAbsoluteFile();
    }
    if (dir.isDirectory() && !ResourceIntegrationFactory.getInstance().addFileListener(dir, listenerRecursive)) {
      failed = true;
    }
  }

  public boolean isDirty() {
    synchronized(files){
      // Evaluates only after CHECK_INTERVAL ms have passed since the last reset, and only if a
      // failure, a dirty listener or a disabled integration gives a reason. Otherwise it returns
      // false and leaves the flags and lastScan untouched.
      if(((lastScan + CHECK_INTERVAL) < System.currentTimeMillis()))
      if(failed || isAnyDirty() || !ResourceIntegrationFactory.getInstance().isEnabled()) {
        boolean result = failed;
        // Directory and recursive events count only once some directory has been added.
        if(directories && (innerDirListener.dirty || innerRecursiveListener.dirty)) {
          result = true;
        }
        // File events are confirmed against recorded times, except after a failure in an adapter
        // that also watches directories, where the result is already true. Example: the file
        // listener is dirty, failed is false, and one file's time moved from 1000 to 2000; this
        // gives true and stores 2000.
        if(innerFileListener.dirty && (!failed || !directories)) {
          result |= checkFiles();
        }
        // Clears the dirty flags and restarts the interval, but keeps failed set.
        reset();
        return result;
      }
      return false;
    }
  }
  
  private boolean checkFiles() {
    StopWatch sw = LoggerFactory.getLogger("Util").createStopWatch("DirtyCheck");
    try {
      boolean result = false;
      // The lock on files held by isDirty covers this iteration. A put on an existing key does not
      // alter the key set, so the iterator stays valid.
      Iterator it = files.keySet().iterator();
      while(it.hasNext()) {
        File f = (File) it.next();
        // A deleted file reports 0, which counts as a change against any non-zero recorded time.
        long lm = f.lastModified();
        if(lm != ((Long) files.get(f)).longValue()) {
          files.put(f, tO.a(lm));
          result = true;
        }
      }
      return result;
    }
    finally { if (sw != null) sw.stop(); }
  }

  private boolean isAnyDirty() {
    return innerDirListener.dirty || innerFileListener.dirty || innerRecursiveListener.dirty;
  }
  
  /**
   * Does not take the files lock and does not clear failed.
   */
  public void reset() {
    innerDirListener.reset();
    innerFileListener.reset();
    innerRecursiveListener.reset();
    lastScan = System.currentTimeMillis();
  }
  
  public String toString() {
    DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    return MiscUtil.identityToString(this)
        + " scanned at " + fmt.format(new Date(lastScan))
        + (isAnyDirty() ? " dirty" : "")
        + (failed ? " failed" : "")
        + (directories ? " directories" : "")
        + (files.size() > 0 ? " files:"+files.size() : "");
  }

  /**
   * Listener flags and failed are left as they are.
   */
  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerDir);
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerFile);
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerRecursive);
    files.clear();
  }

  /**
   * Each instance raises only its own dirty flag, which the adapter reads and resets. isRecursive
   * is true only for the listener used by addRecursiveDir.
   */
  static class DirtyListener implements FileEventListener {

    private final boolean recursive;
    volatile boolean dirty;
    final FileMonitorAdapter adapter;

    DirtyListener(FileMonitorAdapter adapter, boolean recursive) {
      this.adapter = adapter;
      this.recursive = recursive;
    }

    public boolean isRecursive() {
      return recursive;
    }

    public void onFileAdd(File f) {
      dirty = true;
    }

    public void onFileChange(File f) {
      if (!adapter.onlyAdd) {
        dirty = true;
      }
    }

    public void onFileRemove(File f) {
      if (!adapter.onlyAdd) {
        dirty = true;
      }
    }

    public void onFileDirty(File f) {
      dirty = true;
    }

    public void onFailure() {
      // Recorded on the adapter rather than on the listener, so it survives reset.
      adapter.failed = true;
    }

    void reset() {
      dirty = false;
    }

    public String toString() {
      return MiscUtil.identityToString(this) + (recursive ? " is recursive" : "") + (dirty ? " is dirty" : "") + " in " + MiscUtil.identityToString(adapter);
    }
  }
}
