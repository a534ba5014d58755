/*
 * Tracks file system monitors and file listeners, keeping at most one monitor active and starting
 * one lazily on the first isEnabled call that finds none. Ordinary folder listeners are registered
 * with that monitor. Folders at or below a directory marked through virtualFSNotifyRegisterPath
 * keep their listeners in listenersByFile instead, and the virtualFSNotifyFire methods dispatch to
 * them directly by walking up from the changed file. Monitor state is guarded by this object's
 * lock and the per-folder map by its own lock, so virtual dispatch never waits on monitor
 * start-up.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegration;
import org.zeroturnaround.javarebel.ResourceIntegration;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Uses the first file system monitor that starts, in FileSystemMonitorComparator order. Folders
 * under a virtual dir get in-process dispatch instead of the monitor.
 */
public class SDKResourceIntegrationImpl implements FileSystemMonitorIntegration, ResourceIntegration {

  public SDKResourceIntegrationImpl() {
    Runtime.getRuntime().addShutdownHook(new ResourceCleanupThread(this, "rebel-resources-cleanup"));
  }

  static final Logger2 logger = Logger2.getLogger("Core-SDK");

  /**
   * Listeners registered with the active monitor; each of them gets onFailure when that monitor is
   * removed.
   */
  private final Set<FileEventListener> fileListeners   = new HashSet<FileEventListener>();
  /**
   * Candidate monitors, re-sorted on every start attempt and cleared when none of them starts.
   */
  private final List<FileSystemMonitor> monitors = new ArrayList<FileSystemMonitor>();

  /**
   * Synchronized on its own because isVirtualPath and findListeners read it without this object's
   * lock.
   */
  private final Set<File> virtualDirs = Collections.synchronizedSet(new HashSet<File>());
  /**
   * Listeners of virtual folders, keyed by the exact folder passed at registration and guarded by
   * synchronizing on the map itself.
   */
  private final Map<File, Collection<FileEventListener>> listenersByFile = new HashMap<File, Collection<FileEventListener>>();

  private FileSystemMonitor activeMonitor  = null;

  /**
   * Set only while the start loop runs. Java locks are reentrant, so a call back into startMonitor
   * from the same thread during a monitor's init would otherwise begin a second loop; the flag
   * makes it return at once.
   */
  private boolean starting = false;

  private synchronized void startMonitor() {
    if(starting) {
      return;
    }

    // Sorting happens before the null check, so the order is refreshed even when a monitor is
    // already active.
    Collections.sort(monitors, new FileSystemMonitorComparator(this));
    if (activeMonitor == null) {
      starting = true;
      try {
        // The first monitor whose init returns without throwing becomes active and the loop stops;
        // one that throws is logged and the next is tried. With three monitors where the first
        // throws and the second starts, the third is never initialized.
        for (int i=0; i < monitors.size(); i++) {
          logger.info("Starting fs monitor " + monitors.get(i).getSystemParameterName() + " in order " + (i+1) + "/" + monitors.size() + " with priority " + monitors.get(i).getPriority());
          try {
            monitors.get(i).init(TempIntegrationFactory.getInstance().getRebelVersionTemp());
          } catch (Throwable e) {
            String message = "Couldn't start fs monitor: " + monitors.get(i).getSystemParameterName() + " in order " + (i+1) + "/" + monitors.size() + " with message " + e.getMessage();
            logger.warn(message, e);
            continue;
          }
          activeMonitor = monitors.get(i);
          break;
        }
      } finally {
        starting = false;
      }

      if (activeMonitor == null) {
        if (monitors.isEmpty()) {
          logger.warn("Found no fs monitor to start!");
        } else {
          logger.error("Could not start any of the fs monitors!");
        }
        this.monitors.clear(); // prevent any more attempts to begin and endless loop
      }
    }
  }

  /**
   * Clears every registration and destroys the active monitor; the per-folder map is cleared under
   * its own lock, as everywhere else.
   */
  final synchronized void reset() {
    this.monitors.clear();
    if(activeMonitor != null) {
      this.activeMonitor.destroy();
    }
    this.fileListeners.clear();
    this.virtualDirs.clear();

    synchronized (this.listenersByFile) {
      this.listenersByFile.clear();
    }
  }

  @Override
  public synchronized void registerFileSystemMonitor(FileSystemMonitor monitor) {
    this.monitors.add(monitor);
  }

  @Override
  public synchronized void removeFileSystemMonitor(FileSystemMonitor monitor) {
    // The monitor leaves the candidate list before the restart below, so startMonitor cannot pick
    // it again.
    this.monitors.remove(monitor);

    // Only removing the active monitor has further effect: every listener it served is told of the
    // failure, the next candidate is started, and only then is the old monitor destroyed.
    // Listeners are not re-registered with the new monitor here.
    if (monitor.equals(activeMonitor)) {
      for(FileEventListener fel: this.fileListeners) {
        fel.onFailure();
      }
      activeMonitor = null;
      startMonitor();
      monitor.destroy();
    }
  }

  @Override
  public boolean isEnabled() {
    // The null check is repeated inside the synchronized startMonitor. Once the candidate list has
    // been cleared after a failed start, this returns false without retrying.
    if (activeMonitor == null && this.monitors.size() > 0) {
      startMonitor();
    }
    return activeMonitor != null;
  }

  @Override
  public boolean addFileListener(File folder, FileEventListener fileListener) {
    // Virtual folders also need an active monitor, since this check comes first.
    if (!isEnabled()) {
      return false;
    }

    // A missing folder is never registered, whether virtual or not.
    if(!folder.exists()) {
      logger.info("Skipping file listener for '" + folder + "' it does not exist");
      return false;
    }

    if(this.isVirtualPath(folder)) {
      // we're using local listening, not global
      synchronized (this.listenersByFile) {
        Collection<FileEventListener> listeners = this.listenersByFile.get(folder);

        if (listeners == null) {
          listeners = new ArrayList<FileEventListener>();
          this.listenersByFile.put(folder, listeners);
        }

        // No duplicate check here, but findListeners collects into a set, so a listener stored
        // twice for a folder is still called once per event.
        listeners.add(fileListener);
      }

      return true; // we've registered because the event is virtual
    }

    FileSystemMonitor active;
    synchronized (this) {
      this.fileListeners.add(fileListener);
      active = this.activeMonitor;
    }

    // register runs outside this object's lock, on the monitor read under it; its result is
    // returned unchanged.
    boolean result = active.register(folder, fileListener);

    if (logger.isInfoEnabled()) {
      logger.info("Added file listener " + MiscUtil.dumpToString(fileListener) + " for " + folder + " with result " + result);
    }

    return result;
  }

  @Override
  public void removeFileListener(FileEventListener fileListener) {
    synchronized (this.listenersByFile) {
      for (Collection<FileEventListener> listeners : this.listenersByFile.values()) {
        // removeAll with a singleton drops every occurrence, duplicates included; emptied lists
        // stay in the map. This step runs even when no monitor is active.
        listeners.removeAll(Collections.singleton(fileListener));
      }
    }
    if (!isEnabled()) {
      return;
    }
    synchronized (this) {
      this.fileListeners.remove(fileListener);
      if (this.activeMonitor.unregister(fileListener) && logger.isInfoEnabled()) {
        logger.info("Removed file listener " + MiscUtil.dumpToString(fileListener));
      }
    }
  }

  @Override
  public void debuggerDetached() {
    // Forwarded to the active monitor only on IBM or OpenJ9 runtimes; elsewhere the call does
    // nothing.
    if(EnvironmentCheck.isIbmOrOpenJ9()){
      synchronized (this) {
        if(this.activeMonitor != null) {
          this.activeMonitor.debuggerDetached();
        }
      }
    }
  }

  @Override
  public synchronized FileSystemMonitor getActiveFileSystemMonitor() {
    return activeMonitor;
  }

  @Override
  public void virtualFSNotifyRegisterPath(File f) {
    if (f != null) {
      // A null file is ignored rather than stored.
      logger.info("Marked '{}' as a special dir for fsnotify", f);
      this.virtualDirs.add(f);
    }
  }

  @Override
  public void virtualFSNotifyFireAdd(File f) {
    logger.info("Virtual ADD for '{}'", f);

    // Add, change and remove pass true, so non-recursive listeners on the file's parent folder are
    // also called; dirty passes false and reaches only listeners on the file itself and recursive
    // ones.
    for (FileEventListener listener : this.findListeners(f, true)) {
      listener.onFileAdd(f);
    }
  }

  @Override
  public void virtualFSNotifyFireChange(File f) {
    logger.info("Virtual CHANGE for '{}'", f);

    for (FileEventListener listener : this.findListeners(f, true)) {
      listener.onFileChange(f);
    }
  }

  @Override
  public void virtualFSNotifyFireRemove(File f) {
    logger.info("Virtual REMOVE for '{}'", f);

    for (FileEventListener listener : this.findListeners(f, true)) {
      listener.onFileRemove(f);
    }
  }

  @Override
  public void virtualFSNotifyFireDirty(File f) {
    logger.info("Virtual DIRTY for '{}'", f);

    for (FileEventListener listener : this.findListeners(f, false)) {
      listener.onFileDirty(f);
    }
  }

  private boolean isVirtualPath(File f) {
    // Walks up through the parents until a virtual dir is found. With virtual dir /v, the path
    // /v/a/b checks /v/a/b, /v/a, then /v and returns true; a path with no virtual ancestor ends
    // at null, which the set never holds, so the result is false.
    while(f != null && !this.virtualDirs.contains(f)) {
      f = f.getParentFile();
    }
    
    return this.virtualDirs.contains(f);
  }

  private Collection<FileEventListener> findListeners(File f, boolean dir) {
    File fparent = f.getParentFile();
    BiPredicate<FileEventListener, File> matcher;
    
    if(dir && fparent != null) {
      // curr is the folder whose listeners are being tested; f and fparent stay fixed for the
      // whole walk.
      matcher = (FileEventListener l, File curr) -> l.isRecursive() || f.equals(curr) || fparent.equals(curr);
    }
    else {
      matcher = (FileEventListener l, File curr) -> l.isRecursive() || f.equals(curr);
    }

    synchronized (this.listenersByFile) {
      Collection<FileEventListener> targets = new HashSet<FileEventListener>();
      File curr = f;
      // Collects listeners from f upward, stopping after the nearest virtual dir. A non-recursive
      // listener on /v/x fires for an add of /v/x/y, whose parent is /v/x, but not for /v/x/y/z; a
      // recursive listener on /v fires for both.
      while(curr != null) {
        Collection<FileEventListener> listeners = this.listenersByFile.get(curr);

        if(listeners != null) {
          for(FileEventListener l: listeners) {
            if(matcher.test(l, curr)) {
              targets.add(l);
            }
          }
        }

        if(virtualDirs.contains(curr)) {
          break; // important: fire only to curr directory
        }

        curr = curr.getParentFile();
      }

      // A new set is returned, so the fire methods call listeners outside the map's lock.
      return targets;
    }
  }

}
