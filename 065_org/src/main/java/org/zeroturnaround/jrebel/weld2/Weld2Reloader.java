package org.zeroturnaround.jrebel.weld2;

import java.util.LinkedList;

import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.api.Service;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class Weld2Reloader implements Service {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  /**
   * Disable all rescanning.
   */
  private static final String DISABALE_SCANNING_KEY = "rebel.weld2.disable_scanning";
  private static final String USE_FILESYSTEM_NOTIFICATIONS_KEY = "rebel.weld2.use_filesystem_notifications";

  /**
   * Unset means false; otherwise the configured boolean is used.
   */
  private static final boolean DISABALE_SCANNING = ConfigurationFactory.getInstance().getProperty(DISABALE_SCANNING_KEY) == null ? false : ConfigurationFactory
      .getInstance().getBoolean(DISABALE_SCANNING_KEY);

  /**
   * Will use filesystem change notifications to rescan/reload
   */
  public static final boolean USE_FILESYSTEM_NOTIFICATIONS = ConfigurationFactory.getInstance().getProperty(USE_FILESYSTEM_NOTIFICATIONS_KEY) == null ? false : ConfigurationFactory
      .getInstance().getBoolean(USE_FILESYSTEM_NOTIFICATIONS_KEY);

  /**
   * Capped at 250 ms. A configured 3000 gives 250; a configured 100 stays 100.
   */
  private static final int CHECK_INTERVAL = Math.min(ConfigurationFactory.getInstance().getCheckInterval(), 250);
  private volatile long lastCheck = 0;

  private boolean isDirty = false;

  private volatile boolean isReloadRunning = false;

  private final JrWeldBootstrap bootstrap;

  private final LinkedList<JrReloadable> changedBeans = new LinkedList<JrReloadable>();

  public static final String BEFORE_REQUEST_MONITOR_ID = "weld-beforeRequest";

  private volatile boolean fireEvents = true;

  public Weld2Reloader(JrWeldBootstrap bootstrap) {
    this.bootstrap = bootstrap;
  }

  /**
   * Setting isDirty makes the next beforeRequest bypass the interval check.
   */
  public void markDirty(JrReloadable reloadable) {
    isDirty = true;
    log.trace("Marking dirty, adding class {} to cue " , reloadable.getClass().getName());
    LinkedList<JrReloadable> queue = changedBeans; 
    if (queue != null) {
      // Append to queue
      queue.add(reloadable);
    } else {
      // Create new queue
      queue = new LinkedList<JrReloadable>();
      queue.add(reloadable);
    }
  }

  public static void beforeRequest(BeanManagerImpl beanManager) {
    if(beanManager != null) {
      // The reloader is found as a service of the bean manager. A null manager or a missing
      // service only logs.
      Weld2Reloader reloader = (Weld2Reloader) ((beanManager).getServices().get(Weld2Reloader.class));
      if(reloader != null) {
        reloader.beforeRequest();
      } else {
        log.trace("Weld2Reloader not found");
      }
    } else {
      log.trace("beanManager in null");
    }
  }

  public void beforeRequest() {
    /*
     * Check if reload activity is required. Either the CHECK_INTERVAL passed or beans are marked as dirty. CHECK_INTERVAL
     * defines the limit after which class scan request is made.
     */
    if (!(lastCheck + CHECK_INTERVAL <= System.currentTimeMillis()) && !isDirty) {
      log.trace("Not dirty and interval not reached yet... skipping request processing");
      return;
    }

    try {

      /*
       * Enter to reloading monitor in order to restrain concurrent access to bean reloading.
       */
      MonitorUtil.enter(BEFORE_REQUEST_MONITOR_ID);

      /*
       * If reloading operation is running on other threads, then skip here as reloading is in progress by default.
       */

      if (!isReloadRunning) {
        try {
          // Set inside the monitor. A call that finds it true skips rather than starting a second
          // rescan.
          isReloadRunning = true;
          // Events are suppressed during rescan and reload and restored in the finally below, even
          // on failure.
          fireEvents = false;

          /*
           * Rescan class files unless scanning is disabled.
           */
          if (DISABALE_SCANNING) {
            log.trace("Scanning is disabled... skipping rescanning processing");
          } else {
            log.debug("Rescanning starting...");
            bootstrap.jrRescan();
            log.debug("Rescanning finished");
          }

	  /*
           * When changes are detected, reload the queued instances that are still dirty.
           */
          if (isDirty) {
            log.debug("Changed classes detected... reloading existing instances");
            reloadExistingBeans();
    	    // Cleared only after reloading returns. If reloading throws, the flag stays set and
    	    // the next request retries.
    	    isDirty = false;
            log.debug("Reloading finished");
          } else {
            log.trace("No changes detected.... not reloading instances");
          }
        } finally {
          isReloadRunning = false;
          fireEvents = true;
        }
      } else {
        log.debug("Rescanning is already running... skipping");
      }

    } catch (Exception e) {
      log.error("Weld 2 Reloading failed with a fatal exception", e);
      e.printStackTrace();
    } finally {

      /*
       * Exit always the reloading monitor.
       */
      MonitorUtil.exit(BEFORE_REQUEST_MONITOR_ID);
      // Updated even after a failure, so a failed attempt waits a full interval unless something
      // is marked dirty.
      lastCheck = System.currentTimeMillis();
    }

  }

  /**
   * Reloads the queued instances that are still dirty.
   */

  private void reloadExistingBeans() {
    // Drains the queue completely. Items no longer dirty are removed without being reloaded.
    LinkedList<JrReloadable> queue = changedBeans;
    if (queue != null) {
      while (!queue.isEmpty()) {
        JrReloadable item = queue.removeFirst();
        if (item.jrIsDirty()) {
          log.debug("Reloading instance " + item) ;
          item.jrReload();
        }
      }
    }
  }

  public void cleanup() {
  }

  public boolean isFireEvents() {
    return fireEvents;
  }

  public void setFireEvents(boolean fireEvents) {
    this.fireEvents = fireEvents;
  }

}
