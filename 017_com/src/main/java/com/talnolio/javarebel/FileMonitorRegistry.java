/*
 * Chooses one file-system monitor out of the registered candidates and sends every file listener
 * registration to it. On first use, isEnabled sorts the candidates by MonitorPriorityComparator
 * and tries to init each in turn; the first that starts becomes the active monitor. Each listener
 * and its files are also recorded in fileListeners, so that removing the active monitor can start
 * the next candidate and re-register them there. A shutdown hook added by the constructor clears
 * the candidates and destroys the active monitor at JVM exit. Most state changes run under this
 * object's lock, but addFileListener calls register outside it and re-checks afterwards.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.ResourceIntegration;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class FileMonitorRegistry implements ResourceIntegration {
  private static final RebelLogger log = RebelLogger.getInstance("Core-SDK");

  /**
   * Record of registered files keyed by listener; it is the source used to move listeners to a
   * replacement monitor.
   */
  private final FileListenerMap fileListeners = new FileListenerMap();

  /**
   * Candidate monitors, reordered by priority each time activation runs.
   */
  private final List monitors = new ArrayList();

  /**
   * Stays null until a monitor's init succeeds, and is set back to null when that monitor is
   * removed.
   */
  private FileSystemMonitor activeMonitor = null;
  private boolean activating = false;

  public FileMonitorRegistry() {
    // The hook keeps a reference to this registry until the JVM exits.
    Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
  }

  // the activating flag guards against re-entrant activation
  private synchronized void activateMonitor() {
    if (activating) {
      return;
    }
    // Sorting puts the highest effective priority first, so the loop below tries monitors
    // best-first.
    Collections.sort(monitors, new MonitorPriorityComparator(this));
    if (activeMonitor == null) {
      activating = true;
      try {
        for (int i = 0; i < monitors.size(); i++) {
          log.info("Starting fs monitor " + ((FileSystemMonitor) monitors.get(i)).getSystemParamterName() + " in order " + (i + 1) + "/" + monitors.size() + " with priority "
              + ((FileSystemMonitor) monitors.get(i)).getPriority());
          try {
            ((FileSystemMonitor) monitors.get(i)).init(TempIntegrationFactory.getInstance().getRebelVersionTemp());
          } catch (final Throwable t) {
            final String message = "Couldn't start fs monitor: " + ((FileSystemMonitor) monitors.get(i)).getSystemParamterName() + " in order " + (i + 1) + "/"
                + monitors.size() + " with message " + t.getMessage();
            log.info(message, t);
            // A monitor whose init throws is logged and skipped but stays in the candidate list.
            continue;
          }
          activeMonitor = (FileSystemMonitor) monitors.get(i);
          break;
        }
      } finally {
        // Reset in finally so that an exception escaping the loop does not leave activation
        // blocked for good.
        activating = false;
      }
      if (activeMonitor == null) {
        // With no candidates left, the size check in isEnabled stops any further activation
        // attempts.
        monitors.clear();
      }
    }
  }

  private synchronized void stopMonitors() {
    // Emptying the list first means a later isEnabled call cannot start a fresh monitor during
    // shutdown.
    monitors.clear();
    if (activeMonitor != null) {
      activeMonitor.destroy();
    }
  }

  public synchronized void registerFileSystemMonitor(FileSystemMonitor monitor) {
    monitors.add(monitor);
  }

  /**
   * Removes file system monitor. If it is the active one, the next monitor by priority is activated, the known file
   * listeners are re-registered with it and the removed monitor is destroyed.
   * 
   * @param monitor the monitor to remove.
   */
  public synchronized void removeFileSystemMonitor(FileSystemMonitor monitor) {
    monitors.remove(monitor);
    // Only removing the active monitor causes a failover; any other monitor is simply dropped from
    // the list.
    if (activeMonitor == monitor) {
      activeMonitor = null;
      // Sorts and tries the remaining candidates; activeMonitor stays null if none of them starts.
      activateMonitor();
      if (activeMonitor != null) {
        for (Iterator it = fileListeners.keySet().iterator(); it.hasNext();) {
          FileEventListener listener = (FileEventListener) it.next();
          // Walks a copy, so that removeFile inside the loop does not change the collection being
          // iterated.
          for (Iterator it2 = new ArrayList(fileListeners.getFiles(listener)).iterator(); it2.hasNext();) {
            File file = ((File) it2.next());
            boolean res = activeMonitor.register(file, listener);
            if (log.isInfoEnabled()) {
              log.info("Re-added file listener " + MiscUtil.dumpToString(listener) + " for " + file + " with result " + res);
            }
            if (!res) {
              // A file the new monitor will not accept is dropped from the record, so it is not
              // carried to later monitors.
              fileListeners.removeFile(listener, file);
            }
          }
        }
      }
      // The old monitor is destroyed after its listeners have moved, and this happens even when no
      // replacement started.
      monitor.destroy();
    }
  }

  /**
   * Returns false when no monitors are registered or when every one of them failed to start.
   */
  public boolean isEnabled() {
    // activate lazily on first use
    if (activeMonitor == null && monitors.size() > 0) {
      activateMonitor();
    }
    return activeMonitor != null;
  }

  /**
   * Add file listener. Registers listener with currently used monitor and if registration fails then removes it from
   * listener store.
   * 
   * @param file to be listened
   * @param listener to register
   * @return boolean registration result
   */
  public boolean addFileListener(File file, FileEventListener listener) {
    if (!isEnabled()) {
      return false;
    }
    // Missing files are refused before they reach the record or the monitor.
    if (!file.exists()) {
      log.info("Skipping file listener for '" + file + "' it does not exist");
      return false;
    }

    FileSystemMonitor savedMonitor;
    synchronized (this) {
      // The file is recorded before register is called, so a failover that runs meanwhile
      // re-registers it with the new monitor as well.
      fileListeners.put(listener, file);
      // The monitor is captured under the lock and register is then called outside it.
      savedMonitor = activeMonitor;
    }

    boolean res = savedMonitor.register(file, listener);
    if (log.isInfoEnabled()) {
      log.info("Added file listener " + MiscUtil.dumpToString(listener) + " for " + file + " with result " + res);
    }
    if (!res) {
      synchronized (this) {
        // If the active monitor is unchanged, the failure is final and the record entry is
        // removed. Otherwise a failover happened in between, and the boolean from
        // removeFileChecked becomes the result.
        if (savedMonitor == activeMonitor) {
          fileListeners.removeFile(listener, file);
        } else {
          res = fileListeners.removeFileChecked(listener, file);
        }
      }
    }
    return res;
  }

  public void removeFileListener(FileEventListener listener) {
    if (!isEnabled()) {
      return;
    }
    synchronized (this) {
      // The record is updated under the lock; unregistering from the monitor happens afterwards,
      // outside it.
      fileListeners.remove(listener);
    }
    if (activeMonitor.unregister(listener)) {
      if (log.isInfoEnabled()) {
        log.info("Removed file listener " + MiscUtil.dumpToString(listener));
      }
    }
  }

  public synchronized void delayRegisteringListeners() {
    // Does nothing when no monitor is active, so calling it before activation has no effect.
    if (activeMonitor != null) {
      log.info("Delay listener activation");
      activeMonitor.delayRegisteringListeners();
    }
  }

  public synchronized void registerDelaydListeners() {
    if (activeMonitor != null) {
      log.info("Resume listener activation");
      // A false result is only logged; the registry state is left unchanged.
      if (!activeMonitor.registerDelaydListeners()) {
        log.info("Registering of the delayed listeners failed!");
      }
    }
  }

  /**
   * Static entry point used by the shutdown hook thread.
   */
  static void shutdown(FileMonitorRegistry registry) {
    registry.stopMonitors();
  }

}
