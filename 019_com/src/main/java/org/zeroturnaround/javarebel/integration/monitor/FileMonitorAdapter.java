/*
 * Lets a builder poll whether the files or directories it registered have changed. addFile records
 * each plain file's lastModified time and registers listener on the file's parent directory;
 * registering a directory, or calling addRecursiveDir, only sets the directories flag. isDirty is
 * throttled by the configured check interval and acts only when dirty or failed is set, or when
 * resource integration is disabled. A scan then reports true for any directories, or for the first
 * changed file timestamp, and clears dirty.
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
 * Can be used for builders that need to monitor files.
 */
public class FileMonitorAdapter {
  private static final long serialVersionUID = 1L;
  /**
   * Read once when the class is loaded, so later configuration changes do not affect existing
   * adapters.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  /**
   * Each file maps to the lastModified value seen when it was added or last scanned. isDirty holds
   * the map's lock while it iterates.
   */
  private final Map<File,Long> files = Collections.synchronizedMap(new HashMap<File, Long>());
  private final FileEventListener innerListener = new DirtyListener(false);
  private final FileEventListener listener = (FileEventListener)WeakUtil.weak(innerListener);
  private final FileEventListener innerRecursiveListener = new DirtyListener(true);
  private final FileEventListener listenerRecursive = (FileEventListener)WeakUtil.weak(innerRecursiveListener);
  final boolean onlyAdd;
  
  private volatile long lastScan = System.currentTimeMillis();
  volatile boolean dirty = false;
  volatile boolean failed = false;
  private volatile boolean directories = false;
  
  public FileMonitorAdapter() {
    this(false);
  }

  public FileMonitorAdapter(boolean onlyAdd) {
    this.onlyAdd = onlyAdd;
    LoggerFactory.getInstance().info("Created " + MiscUtil.identityToString(this) + " with " + MiscUtil.identityToString(listener) +
        " and " + MiscUtil.identityToString(listenerRecursive));
  }
  
  public void addFile(File file) {
    try {
      // The canonical form makes one file reached through different paths share one key; if
      // resolving it throws, the absolute path is used instead.
      file = file.getCanonicalFile();
    } catch (IOException e) {
      file = file.getAbsoluteFile();
    }
    if (!file.isDirectory()) {
      // Adding the same file again overwrites its stored timestamp with the current one.
      files.put(file, new Long(file.lastModified()));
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
      // Example: with lastScan at 10000 and an interval of 3000, a call at 12000 returns false and
      // changes nothing. A call at 13001 with dirty set goes on to scan.
      if (lastScan + CHECK_INTERVAL < System.currentTimeMillis() &&
          (failed || dirty || !ResourceIntegrationFactory.getInstance().isEnabled() )) {
        boolean res = false;
        // Directories and an empty map carry no timestamps to compare, so either case reports a
        // change.
        if (directories || files.size() == 0) {
          res = true;
        } else {
          StopWatch sw = LoggerFactory.getLogger("Util").createStopWatch("DirtyCheck");
          try {
	          for (File key:files.keySet()) {
	            long ts = key.lastModified();
	            if (ts != files.get(key).longValue()) {
	              // Storing the new time means the same change is not reported by the next scan.
	              files.put(key, new Long(ts));
	              res = true;
	            }
	          }
          } finally {
            if (sw != null) {
              sw.stop();
            }
          }
        }
        // dirty is cleared and lastScan is moved even when nothing changed; failed is not touched
        // here.
        dirty = false;
        lastScan = System.currentTimeMillis();
        return res;
      } else {
        // A dirty flag set within the interval stays set, so the change is reported on a later
        // call.
        return false;
      }
    }
  }
  
  public void reset() {
    dirty = false;
    lastScan = System.currentTimeMillis();
  }
  
  public String toString() {
    // A new SimpleDateFormat is made per call because instances are not thread-safe.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    return MiscUtil.identityToString(this) + " scanned at " + 
        df.format(new Date(lastScan)) + 
        ( dirty ? " dirty" : "" ) + 
        ( failed ? " failed" : "" ) + 
        ( directories ? " directories" : "" ) +
        ( files.size() > 0 ? " files:" + files.size() : "" );
  }
  
  /**
   * Unregisters listener and empties the timestamp map; the flags keep their values.
   */
  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listener);
    files.clear();
  }
}
