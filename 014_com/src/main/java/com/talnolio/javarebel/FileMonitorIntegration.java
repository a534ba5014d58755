/*
 * Chooses one file system monitor from those registered and routes file listener registration
 * through it. Monitors are sorted by the comparator and started in order until one initializes; if
 * none does, the list is emptied so later isEnabled calls stop retrying. listenerMap records every
 * listener and its files, so they can be registered again when the active monitor is removed and a
 * replacement is chosen. Shared state is guarded by the instance lock, but register and unregister
 * calls on a monitor are made after the lock is released. A shutdown hook destroys the active
 * monitor when the JVM exits.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.ResourceIntegration;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Integration to monitor file system changes.
 *
 *
 */
public class FileMonitorIntegration implements ResourceIntegration {
  public FileMonitorIntegration() {
    // The hook keeps this integration reachable until exit, when it clears the monitors and
    // destroys the active one.
    Runtime.getRuntime().addShutdownHook(new FileMonitorShutdownHook(this));
  }

  private final static CoreLogger log = CoreLogger.getInstance("Core-SDK");

  /**
   * Listener-to-files record kept apart from any monitor; it is the source used to register
   * listeners again after a monitor switch.
   */
  private final FileListenerMap2 listenerMap = new FileListenerMap2();

  private final List<FileSystemMonitor> monitors = new ArrayList<FileSystemMonitor>();
  private FileSystemMonitor activeMonitor = null;
  private boolean initializing = false;

  private synchronized void selectMonitor() {
    // Guards against re-entry: the method is synchronized, so while the loop runs only the same
    // thread can get here, for example a monitor's init calling back into isEnabled.
    if (initializing) {
      return;
    }
    // sort monitors by priority
    Collections.sort(monitors, new FileSystemMonitorComparator(this));
    if (activeMonitor == null) {
      initializing = true;
      int i = 0;
      try {
        // The first successful init wins; e.g. with three sorted monitors where the first throws,
        // the second becomes active and the third is never started.
        for (i = 0; i < monitors.size(); i++) {
          log.info("Starting fs monitor " + monitors.get(i).getSystemParameterName() + " in order " + (i + 1) + "/" + monitors.size() + " with priority " + monitors.get(i).getPriority());
          try {
            monitors.get(i).init(TempIntegrationFactory.getInstance().getRebelVersionTemp());
            activeMonitor = monitors.get(i);
            break;
          } catch (Throwable e) {
            log.info("Couldn't start fs monitor: " + monitors.get(i).getSystemParameterName() + " in order " + (i + 1) + "/" + monitors.size() + " with message " + e.getMessage(), e);
          }
        }
      } finally {
        initializing = false;
      }
      // Clearing makes the size check in isEnabled fail, so a failed selection is not retried on
      // every call.
      if (activeMonitor == null) {
        // disable monitors
        monitors.clear();
      }
    }
  }

  /**
   * Clearing first stops isEnabled from starting a new monitor after the hook runs; activeMonitor
   * itself is left set.
   */
  final synchronized void shutdown() {
    monitors.clear();
    if (activeMonitor != null) {
      activeMonitor.destroy();
    }
  }

  public synchronized void registerFileSystemMonitor(FileSystemMonitor fileSystemMonitor) {
    monitors.add(fileSystemMonitor);
  }

  public synchronized void removeFileSystemMonitor(FileSystemMonitor fileSystemMonitor) {
    monitors.remove(fileSystemMonitor);
    // Only removal of the active monitor triggers a switch; removing an idle one just drops it
    // from the list.
    if (activeMonitor == fileSystemMonitor) {
      activeMonitor = null;
      selectMonitor();
      if (activeMonitor != null) {
        // make sure all listeners in this fs are added to new current fs monitor
        for (FileEventListener listener : listenerMap.keySet()) {
          // Copy files to avoid concurrent modification
          for (File f : new ArrayList<File>(listenerMap.filesFor(listener))) {
            boolean ok = activeMonitor.register(f, listener);
            if (log.isInfoEnabled()) log.info("Re-added file listener " + MiscUtil.dumpToString(listener) + " for " + f + " with result " + ok);
            if (!ok) {
              // Files the new monitor rejects are dropped from the map, so the map matches what is
              // actually registered.
              listenerMap.removeFile(listener, f);
            }
          }
        }
      }
      // The old monitor is destroyed only after its listeners have been moved to the replacement.
      fileSystemMonitor.destroy();
    }
  }

  /**
   * Starts a file system monitor if none is active yet.
   *
   * @return true if integration is enabled
   */
  public boolean isEnabled() {
    if (activeMonitor == null && monitors.size() > 0) {
      // try to start some fs monitor here
      selectMonitor();
    }
    return activeMonitor != null;
  }

  public boolean addFileListener(File f, FileEventListener listener) {
    if (!isEnabled()) return false;
    // Missing files are rejected before the map or the monitor is touched.
    if (!f.exists()) {
      log.info("Skipping file listener for '" + f + "' it does not exist");
      return false;
    }
    FileSystemMonitor monitor = null;
    // The monitor snapshot and the map update happen together under the lock, so a concurrent
    // monitor switch sees this listener and registers it again.
    synchronized (this) {
      monitor = activeMonitor;
      if (monitor == null) return false;
      listenerMap.put(listener, f);
    }
    // Calling foreign code outside the lock
    boolean ok = monitor.register(f, listener);
    if (log.isInfoEnabled()) log.info("Added file listener " + MiscUtil.dumpToString(listener) + " for " + f + " with result " + ok);
    if (!ok) {
      synchronized (this) {
        // If the monitor is still active, the rejected file is removed; if a switch happened
        // meanwhile, the result of dropFile becomes the returned value.
        if (monitor == activeMonitor) {
          listenerMap.removeFile(listener, f);
        } else {
          ok = listenerMap.dropFile(listener, f);
        }
      }
    }
    return ok;
  }

  public void removeFileListener(FileEventListener listener) {
    if (!isEnabled()) return;
    FileSystemMonitor monitor = null;
    synchronized (this) {
      // The map entry is removed under the lock first, so a concurrent monitor switch does not
      // register this listener again.
      listenerMap.remove(listener);
      monitor = activeMonitor;
    }
    // Calling foreign code outside the lock
    if (monitor != null && monitor.unregister(listener)) {
      if (log.isInfoEnabled()) log.info("Removed file listener " + MiscUtil.dumpToString(listener));
    }
  }

  public synchronized void delayRegisteringListeners() {
    if (activeMonitor != null) {
      log.info("Delay listener activation");
      activeMonitor.delayRegisteringListeners();
    }
  }

  public synchronized void registerDelaydListeners() {
    if (activeMonitor != null) {
      log.info("Resume listener activation");
      if (!activeMonitor.registerDelaydListeners()) {
        log.info("Registering of the delayed listeners failed!");
      }
    }
  }

}
