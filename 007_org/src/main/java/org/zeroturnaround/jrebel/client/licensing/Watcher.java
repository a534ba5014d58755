/*
 * Keeps one process-wide licensing status and refreshes it on a daemon thread. The thread asks the
 * licensing client for a status, then waits on licenseRefreshLock for the current interval.
 * Results arrive through gotSomeLicensingStatus and go to updateLicensingState, which records
 * changes, notifies listeners and retunes the interval, waking the thread when the interval
 * shifts. An invalid status also triggers a check of trial-registration availability. That check
 * may start a timer that re-checks until it succeeds or a license appears. All static entry points
 * work through the single instance held in instance.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Watcher {

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(Watcher.class);

  /**
   * Created during class initialization, so the constructor runs once; dispose swaps in null, and
   * the refresh loop ends when it reads null here.
   */
  private final static AtomicReference<Watcher> instance = new AtomicReference<Watcher>(new Watcher());

  private final JRebelLicensing licensing = new JRebelLicensingCLI();

  /**
   * Seconds between refreshes: 3600 by default, 60 while an activation is pending or for a
   * floating online license. It is read on each loop pass, so a change applies from the next wait
   * unless wakeupInstance cuts the current one short.
   */
  private volatile long delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
  /** Delay and period, in milliseconds, of the registration API availability check timer. */
  private volatile long delayApiAvailabilityCheck = TimeUnit.MINUTES.toMillis(1);
  /**
   * Time in ms when pending-activation polling began, or 0 when not polling; updateLicensingState
   * reverts to the hourly interval once this is more than 25 minutes old.
   */
  private volatile long pollStartTime = 0;

  private final Thread refreshThread;
  /**
   * Monitor for the refresh thread's timed wait and for wakeupInstance's notifyAll; wait releases
   * it, so a wakeup can get in while the thread sleeps.
   */
  private final Object licenseRefreshLock = new Object();
  private volatile LicensingStatus lastLicensingStatus;
  private final CopyOnWriteArrayList<Listener> licenseStatusChangeListeners = new CopyOnWriteArrayList<Listener>();

  private final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean();
  /**
   * Holds at most one availability-check timer; compareAndSet on creation and getAndSet(null) on
   * stop keep concurrent callers from leaving two running.
   */
  private final AtomicReference<Timer> licenseAvailCheckTimer = new AtomicReference<Timer>();

  private Watcher() {
    log.info("Watcher starting, isProbablyLicenseServer: {}, self: {}", isProbablyLicenseServer(), this);
    lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();
    // The started thread reads the static instance; that read blocks until class initialization
    // completes, so it sees this watcher rather than null.
    refreshThread = createRefreshThread();
    refreshThread.start();
  }

  private static Thread createRefreshThread() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Each pass refreshes, then waits; the loop ends on interrupt or once the instance has
        // been disposed.
        while (!Thread.currentThread().isInterrupted()) {

          Watcher watcher = instance.get();
          if (watcher != null) {
            synchronized (watcher.licenseRefreshLock) {
              try {
                // Errors are logged and swallowed so one failed refresh does not end the thread.
                watcher.refreshLicenseStatus();
              } catch (Exception e) {
                log.error(e);
              }

              try {
                log.trace("waiting for {} sec", watcher.delayRefreshIntervalSeconds);
                // Timed wait that returns after the interval or earlier on notifyAll from
                // wakeupInstance; 3600 s becomes 3,600,000 ms.
                watcher.licenseRefreshLock.wait(TimeUnit.SECONDS.toMillis(watcher.delayRefreshIntervalSeconds));
              } catch (InterruptedException ie) {
                log.info("Watcher shutting down");
                // Restoring the interrupt flag makes the while condition false, so the loop exits
                // after continue.
                Thread.currentThread().interrupt();
              }

              continue;
            }
          }
          log.info("Watcher disposed, stopping refreshThread");
          break;
        }
      }
    }, "rebel-lwatch");
    // Daemon, so it does not keep the JVM alive.
    thread.setDaemon(true);
    return thread;
  }


  /**
   * Watcher is just a singleton. Only constructor is private.
   * This method is here only to make call of constructor.
   */
  public static void init() { }

  static JRebelLicensing getLicensing() {
    return instance.get().licensing;
  }

  private boolean isProbablyLicenseServer() {
    // True when the configured preferred license value is 1 or 2; used only in the startup log
    // line.
    int prefLicense = JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault();
    return 1 == prefLicense || 2 == prefLicense;
  }


  public static void listenForLicenseChange(final Listener listener) {
    log.debug("listenForLicenseChange {}", listener);
    // addIfAbsent compares with equals, so registering the same listener twice leaves one entry
    // and one callback per change.
    instance.get().licenseStatusChangeListeners.addIfAbsent(listener);
  }

  public static void removeLicenseChangeListener(Listener listener) {
     log.debug("removeLicenseChangeListener {}", listener);
     instance.get().licenseStatusChangeListeners.remove(listener);
  }

  private void refreshLicenseStatus() {
    log.trace("refreshLicenseStatus");
    // The returned status is discarded here; lastLicensingStatus changes only through
    // gotSomeLicensingStatus and updateLicensingState.
    licensing.getLicensingStatus();
  }

  static public void gotSomeLicensingStatus(@Nullable LicensingStatus status) {
    log.trace("gotSomeLicensingStatus() {}",status);
    // A null status is ignored, keeping the last known one.
    if(status==null)
      return;
    instance.get().updateLicensingState(status);
  }

  private synchronized void updateLicensingState(@NotNull LicensingStatus status) {
    // Refresh trialRegistrationAPIAvailable status
    if (!status.isValid()) {
      // Re-runs the trial API check for its side effects, refreshing the flag and possibly
      // starting the retry timer; the result is ignored.
      isTrialRegistrationAPIAvailable();
    }

    // An equal status causes no notification and no interval change.
    if(!status.equals(lastLicensingStatus)) {
      log.debug("detected change in license. notifying listeners");
      log.debug("previous: {}", lastLicensingStatus);
      log.debug("new: {}", status);
      licenseStatusChanged(status);
    }

    // Polling timeout, e.g. a pending activation seen at T sets 60 s polls; a status at T+26 min
    // gives age 26 > 25, so polling drops back to 3600 s. There is no wakeup here, so the current
    // 60 s wait finishes first.
    if (pollStartTime != 0) {
      long age = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - pollStartTime);
      log.trace("poller age is {} minutes", age);
      if (age > 25) {
        pollStartTime = 0;
        delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
        log.trace("poller stopped");
      }
    }
  }

  private void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("licenseStatusChanged() " + newStatus);
    // Stored before listeners run, so getLastLicensingStatus inside a callback already returns the
    // new status.
    lastLicensingStatus = newStatus;
    updateRefreshInterval(newStatus);
    // Iterates a snapshot, so listeners may add or remove themselves during a callback; a throwing
    // listener is logged and the rest still run.
    for (Listener l : licenseStatusChangeListeners) {
      try {
        l.licenseStatusChanged(newStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }


  private void updateRefreshInterval(LicensingStatus status) {
    long oldDelay = delayRefreshIntervalSeconds;
    // Pending activation takes precedence over license type: it polls every 60 s and starts the
    // 25-minute poll clock.
    if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
      delayRefreshIntervalSeconds = TimeUnit.MINUTES.toSeconds(1);
      pollStartTime = System.currentTimeMillis();
    }
    else {
      if (isLsFloatingOnlineLicense(status.license)) {
        delayRefreshIntervalSeconds = TimeUnit.MINUTES.toSeconds(1);
        pollStartTime = 0;
      } else {
        delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
        pollStartTime = 0;
      }
    }
    log.trace("updateRefreshInterval to {} seconds", delayRefreshIntervalSeconds);
    // Only a real change wakes the thread; going from 3600 to 60 makes it refresh now and then
    // every minute instead of finishing the hour.
    if(oldDelay != delayRefreshIntervalSeconds)
      wakeupInstance();
  }

  private boolean isLsFloatingOnlineLicense(Licensing.SDKLicenseInfo license) {
    // True only for a non-null license with token type 0 that is not an offline lease.
    return license != null && license.getLsTokenType() == 0 && !license.isOfflineLease();
  }

  @NotNull
  public static LicensingStatus getLastLicensingStatus() {
    // Never null: it starts as the initial loading status and is replaced only by non-null
    // statuses.
    return instance.get().lastLicensingStatus;
  }

  @Nullable
  public static Licensing.SDKLicenseInfo getLastLicensingInfo() {
    return getLastLicensingStatus().license;
  }

  public static void wakeup() {
    instance.get().wakeupInstance();
  }

  private void wakeupInstance() {
    synchronized(licenseRefreshLock) {
      licenseRefreshLock.notifyAll();
    }
  }

  static boolean isApiAvailabilityCheckTimerPresented() {
    return instance.get().licenseAvailCheckTimer.get() != null;
  }


  public static boolean hasValidLicense() {
    return getLastLicensingStatus().isValid();
  }

  /**
   * The result always equals the freshly fetched flag; the branches differ only in timer handling.
   * With no license and the API down, the retry timer starts; with a license present, it stops.
   * Synchronized on the watcher, like updateLicensingState.
   */
  private synchronized boolean checkTrialRegistrationAPIAvailable() {
    log.trace("Watcher is checking trialRegistrationAPIAvailable status");
    trialRegistrationAPIAvailable.set(licensing.isTrialRegistrationAvailable());

    LicensingStatus status = getLastLicensingStatus();
    boolean licenseFound = status != null && status.hasLicense();
    if(!licenseFound) {
      boolean result = true;
      if (!trialRegistrationAPIAvailable.get()) {
        result = false;

        if (licenseAvailCheckTimer.get() == null) {
          // Re-check Licensing API availability every delayApiAvailabilityCheck ms until it becomes available
          log.trace("Create timer to check Registration API availability, delay is " + delayApiAvailabilityCheck + "ms");
          Timer timer = new Timer("rebel-RegAPIAvailCheckTimer", true);
          // Only the caller whose compareAndSet wins schedules; the loser cancels its unused
          // timer.
          if (licenseAvailCheckTimer.compareAndSet(null, timer)) {
            // Runs after 60 s and then every 60 s on the timer's daemon thread, re-entering this
            // method; once it returns true the timer is stopped.
            timer.schedule(new TimerTask() {
              @Override
              public void run() {
                if (checkTrialRegistrationAPIAvailable()) {
                  // Dispose timer if Licensing API is available
                  log.trace("LicenseAPI is available, timer is cancelling");
                  stopConnectionCheckTimer();
                } else {
                  log.trace("Timer LicenseAPI availability checking task has not detected connection");
                }
              }
            }, delayApiAvailabilityCheck, delayApiAvailabilityCheck);
          } else {
            // Another thread has created timer - so we don't need this one
            log.trace("Purge created timer because some process already has created one, time delay " + delayApiAvailabilityCheck + "ms");
            timer.cancel();
            timer.purge();
          }
        }
      }
      return result;
    } else {
      log.trace("Don't create timer task because license found");
      stopConnectionCheckTimer();
      return trialRegistrationAPIAvailable.get();
    }
  }

  private void stopConnectionCheckTimer() {
    // getAndSet(null) hands the timer to exactly one caller, so cancel runs once even if several
    // threads stop together.
    Timer timer = licenseAvailCheckTimer.getAndSet(null);
    if (timer != null) {
      timer.cancel();
      timer.purge();
    }
  }

  private static void dispose() {
    // Clearing the reference first makes later calls return early and lets the refresh loop see
    // null and exit.
    Watcher instance = Watcher.instance.getAndSet(null);
    if (instance == null)
      return;
    log.info("Disposing of watcher: {}", instance);
    instance.stopConnectionCheckTimer();
    instance.licenseStatusChangeListeners.clear();
    // Wakes and then interrupts so a waiting thread stops at once; join waits up to 500 ms, and a
    // thread still alive after that raises IllegalStateException.
    instance.wakeupInstance();

    Thread refreshThread = instance.refreshThread;
    if (refreshThread != null) {
      refreshThread.interrupt();
      try {
        refreshThread.join(500);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      if (refreshThread.isAlive()) {
        throw new IllegalStateException("refreshThread did not stop when interrupted");
      }
    }
  }

  public static boolean isTrialRegistrationAPIAvailable() {
    boolean result = instance.get().checkTrialRegistrationAPIAvailable();
    log.trace("trialRegistrationAPIAvailable={}", result);
    return result;
  }

  /**
   * Called on whichever thread delivered the changed status, after lastLicensingStatus has been
   * updated.
   */
  public static interface Listener {
    void licenseStatusChanged(LicensingStatus newStatus);
  }

}
