/*
 * Before each request is processed, holds the thread until pending reloads are done and can report
 * the jitter pause in a response header. With reload hooks enabled, ensureReloaded sleeps briefly,
 * waits out jitter, on macOS may wait for a file event, and turns change detection on.
 * requestFinally turns it off and stores the time that the file-event wait compares with the
 * monitor's last event. With hooks disabled the throttler may skip the whole check.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ClassChangeDetector;

import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;

class EnsureReloadedListener implements RequestListener {

  private static final Logger LOG = LoggerFactory.getLogger("Request");

  private final ReRunThrottler reloadThrottler = new ReRunThrottler(ForceCheckCounter.HEARTBEAT_INTERVAL_MS);

  /**
   * Written at the end of requests and read at the start of later ones, possibly on other threads,
   * hence volatile.
   */
  private volatile long lastReloadTime;

  @Override
  public void beforeRequest() {
  }

  @Override
  public void requestFinally() {
    if (ReloadHooks.isEnabled()) {
      ClassChangeDetector.disableChangeDetection();
      lastReloadTime = System.currentTimeMillis();
    }
  }

  @Override
  public boolean rawRequest(Object o, Object request, Object response) {
    StopWatch sw = LOG.createStopWatch("EnsureReloaded");
    try {
      // The header is added only when there was a pause and a servlet request sent rebel-jitter:
      // true; the service adapter passes nulls, so it never gets one.
      long jitterPause = ensureReloaded(request);
      if (jitterPause != 0
          && request instanceof RebelHttpServletRequest
          && "true".equals(((RebelHttpServletRequest) request).getHeader("rebel-jitter"))) {
        RebelHttpServletResponse rResponse = (RebelHttpServletResponse) response;
        rResponse.setHeader("rebel-jitter-time", Long.toString(jitterPause));
        LOG.info("Adding jitter time {}", jitterPause);
      }

      return false;
    } finally {
      sw.stop();
    }
  }

  /* Ensure reloads are completed before actual request processing begins. */
  private long ensureReloaded(Object request) {
    long jitterPause = 0;

    if (ReloadHooks.isEnabled()) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }

      jitterPause += JitterMonitor.awaitJitter();

      if (EnvironmentUtil.isMac()) {
        waitForFileSystemEvent(request);
      }

      ClassChangeDetector.enableChangeDetection();
    } else if (reloadThrottler.shouldThrottle()) {
      return 0;
    }

    // Both paths block until one change-detection run completes and then await jitter again; the
    // two pauses add up, so 2000 ms before and none after returns about 2000.
    ClassChangeDetector.waitForSingleRun();
    jitterPause += JitterMonitor.awaitJitter();

    return jitterPause;
  }

  private void waitForFileSystemEvent(Object request) {
    FileSystemMonitor fsm = FileSystemMonitorIntegrationFactory.getInstance().getActiveFileSystemMonitor();
    if (fsm == null) {
      return;
    }
    long lastEventTime = fsm.getLastEventTime();
    if (lastReloadTime < lastEventTime) { // an event arrived after the last request, no need to wait
      return;
    }
    if (!(request instanceof RebelHttpServletRequest)) {
      return;
    }
    // only wait for requests with a test version header other than version0
    String header = ((RebelHttpServletRequest) request).getHeader("x-rebel-test-version");
    if (header == null || "version0".equals(header)) {
      return;
    }
    // Wait a bit to make sure file events get processed by the file system monitor.
    LOG.info("Waiting for file system notification before allowing request to proceed.");
    boolean eventReceived = awaitFileEvent(fsm, System.currentTimeMillis(), lastEventTime);
    LOG.info("File system notifications received={}.", eventReceived);
  }

  /**
   * Polls every 100 ms until the monitor's last event time changes (true) or 15000 ms pass
   * (false). The deadline is checked before each sleep, so the last poll can end up to 100 ms
   * late. An interrupt restores the flag and returns false.
   */
  private boolean awaitFileEvent(FileSystemMonitor fsm, long waitStart, long lastEventTime) {
    try {
      while (true) {
        if (System.currentTimeMillis() >= waitStart + 15000) {
          return false;
        }
        Thread.sleep(100);
        if (lastEventTime != fsm.getLastEventTime()) {
          return true;
        }
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  @Override
  public int priority() {
    return 2147483627;
  }
}
