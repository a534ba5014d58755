/*
 * Keeps one process-wide watcher that refetches the licensing status on a daemon thread and tells
 * listeners when it changes. init creates the instance and its thread once; each pass asks the
 * current JRebelLicensing for its status, then waits on the watcher's monitor for
 * refreshIntervalSeconds. Fetched statuses arrive through gotSomeLicensingStatus, which compares
 * each one with the last. On a change it stores the new status, adjusts the interval and notifies
 * listeners. A pending activation shortens the interval to one minute, and this quick polling ends
 * after 25 minutes.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.common.ListenerList;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Watcher {

  private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  /**
   * Delay in seconds between license status updates.
   * default: 1 hour
   * while an activation is pending: 1 minute
   */
  static volatile long refreshIntervalSeconds = 3600;

  /**
   * Time as System.currentTimeMillis() when quick polling for a pending activation started, or 0 if the poller is
   * not running.
   */
  private long pollStartTime = 0;

  private static final AtomicReference<Watcher> instance = new AtomicReference<Watcher>();

  private final LicensingGetter licensingGetter;

  private volatile Thread refreshThread;

  volatile LicensingStatus lastLicensingStatus;

  private final ListenerList<Listener> licenseStatusChangeListeners = new ListenerList<Listener>();

  private volatile static Boolean trialRegistrationAPIAvailable = null;

  public static void init(final LicensingGetter licensingGetter) {
    // A Watcher that loses the compareAndSet is discarded without starting, so only one refresh
    // thread ever starts.
    if (instance.get() != null) {
      return;
    } else {
      final Watcher newone = new Watcher(licensingGetter);
      if (instance.compareAndSet(null, newone)) {
        newone.refreshThread = new Thread(new Runnable() {

          public void run() {

            // The thread holds the watcher monitor for its whole life, but wait releases it, so
            // gotSomeLicensingStatus and wakeup can enter while the thread sleeps.
            synchronized (newone) {
              while (!Thread.currentThread().isInterrupted()) {
                try {
                  // this will also update the lastLicensingStatus
                  newone.refreshLicenseStatus();
                  log.trace("waiting for " + refreshIntervalSeconds + " sec");
                  // The interval is read when the wait begins; a change takes effect only after a
                  // notify or after the current wait ends.
                  newone.wait(refreshIntervalSeconds * 1000); // in millis

                } catch (InterruptedException ie) {
                  log.trace("Watcher shutting down");
                  // Restoring the interrupt flag makes the loop condition false, so the thread
                  // exits.
                  Thread.currentThread().interrupt();
                } catch (Exception e) {
                  log.error(e);
                } // never die in an exception. unless interrupted.
              }
            }
          }

        }, "LWatch");
        newone.refreshThread.setDaemon(true);
        newone.refreshThread.start();
      }

    }

  }

  public boolean isProbablyLicenseServer() {
    try {
      // Any failure, including a null value or one that is not an Integer, gives false.
      Integer prefLicense = (Integer) JRebelConfiguration.getDefault().preferredLicense().getValue();
      return (1 == prefLicense || 2 == prefLicense);
    } catch (Exception e) {
      return false;
    }
  }

  private Watcher(LicensingGetter licensingGetter) {
    this.licensingGetter = licensingGetter;
    if (isProbablyLicenseServer()) {
      // Otherwise lastLicensingStatus stays null until the first change is recorded.
      this.lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();
      // at this point; the initial fetching has not yet happened.
    }
  }

  public static void listenForLicenseChange(Listener listener) {
    log.debug("listenForLicenseChange " + listener);

    Watcher watcher = instance.get();

    // Listeners added before init are dropped.
    if (watcher != null) {
      watcher.licenseStatusChangeListeners.add(listener);
    }
  }

  public static void removeLicenseChangeListener(Listener listener) {
    log.debug("removeLicenseChangeListener " + listener);

    Watcher watcher = instance.get();

    if (watcher != null) {
      watcher.licenseStatusChangeListeners.remove(listener);
    }
  }

  private void refreshLicenseStatus() {
    log.trace("Watcher.refreshLicenseStatus");
    JRebelLicensing currentLicensing = licensingGetter.getLicensing2();
    if (currentLicensing != null) {
      // The returned status is not used here.
      currentLicensing.getLicensingStatus();
    }
  }

  /**
   * Receives a fetched licensing status and notifies listeners if it differs from the last one.
   *
   * @param newStatus   Can be null
   */
  public static void gotSomeLicensingStatus(LicensingStatus newStatus) {
    log.trace("Watcher.gotSomeLicensingStatus() " + newStatus);
    Watcher watcher = instance.get();
    if (watcher == null)
      return;
    synchronized (watcher) {
      // A null status is ignored and leaves the poller state untouched.
      if (newStatus == null)
        return;

      if (!newStatus.isValid()) {// caches whether trial registration is available
        isTrialRegistrationAPIAvailable();
      }

      // When nothing is stored yet, the first non-null status counts as a change, since equals
      // returns false for a null argument.
      if (!newStatus.equals(watcher.lastLicensingStatus)) {
        log.debug("detected change in license. notifying listeners");
        log.debug("previous: " + watcher.lastLicensingStatus);
        log.debug("new: " + newStatus);
        watcher.licenseStatusChanged(newStatus);
      }

      if (watcher.pollStartTime != 0) {
        long age = System.currentTimeMillis() - watcher.pollStartTime;
        log.trace("poller age is " + age / 1000 + " seconds");
        // 1500000 ms is 25 minutes of quick polling; after that the interval falls back to one
        // hour.
        if (age > 1500000L) {
          watcher.pollStartTime = 0;
          refreshIntervalSeconds = 3600;
          log.trace("poller stopped");
        }
      }

    }
  }

  public void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("Watcher.licenseStatusChanged() " + newStatus);
    lastLicensingStatus = newStatus;
    updateRefreshInterval(newStatus);
    // A failing listener is logged, and the remaining listeners are still called.
    for (Listener listener : licenseStatusChangeListeners.getListeners()) {
      try {
        listener.licenseStatusChanged(newStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  private void updateRefreshInterval(LicensingStatus newStatus) {
    if (newStatus.hasActivationStatus()) {
      if (newStatus.getActivationStatus().isPending()) {
        refreshIntervalSeconds = 60; // decrease interval
        // The start time restarts on each new pending status, and the notify wakes the refresh
        // thread at once so it restarts its wait with the 60-second interval.
        pollStartTime = System.currentTimeMillis();
        synchronized (this) {
          this.notifyAll();
        }
      } else {
        refreshIntervalSeconds = 3600;
      }
    } else {
      refreshIntervalSeconds = 3600;
    }
    log.trace("updateRefreshInterval to " + refreshIntervalSeconds);
  }

  public static LicensingStatus getLastLicensingStatus() {
    Watcher initialized = instance.get();
    String message = initialized == null ? "instance is not initialized" :
        (initialized.lastLicensingStatus != null ? initialized.lastLicensingStatus.toString() : null);
    log.trace("Watcher.getLastLicensingStatus() " + message);
    // Returns null before init.
    return initialized == null ? null : initialized.lastLicensingStatus;
  }

  public static void wakeup() {
    Watcher watcher = instance.get();
    if (watcher != null) {
      synchronized (watcher) {
        watcher.notifyAll();
      }
    }
  }

  public static synchronized boolean isTrialRegistrationAPIAvailable() {
    // The first answer is cached for the process; without a watcher or a licensing object the
    // cached answer is false, and later calls do not retry.
    if (trialRegistrationAPIAvailable == null) {
      log.trace("Watcher is checking trialRegistrationAPIAvailable status");
      Watcher initialized = instance.get();
      if (initialized != null) {
        JRebelLicensing currentLicensing = initialized.licensingGetter.getLicensing2();
        if (currentLicensing != null) {
          trialRegistrationAPIAvailable = currentLicensing.isTrialRegistrationAvailable();
        }
      }
      if (trialRegistrationAPIAvailable == null) {
        trialRegistrationAPIAvailable = false;
      }
    }
    log.trace("trialRegistrationAPIAvailable=" + trialRegistrationAPIAvailable);
    return trialRegistrationAPIAvailable;
  }

  public interface Listener {

    public void licenseStatusChanged(LicensingStatus licensingStatus);
  }

}
