/*
 * Keeps the latest licensing status for the process and tells listeners when it changes. A single
 * instance is built when the class loads; it starts a daemon thread that asks the licensing
 * backend for a status, then waits on licenseRefreshLock for the current refresh interval.
 * Statuses are pushed in through gotSomeLicensingStatus; a changed status is stored, sets the next
 * interval (10 s while activation is pending, 1 min for floating online licenses, 1 h otherwise)
 * and wakes the thread when that interval changes. An invalid status also checks whether trial
 * registration is available, scheduling a check on the shared scheduler every minute until it is
 * or a license appears.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class Watcher {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Watcher.class);

  /**
   * Built eagerly during class initialization; null afterwards means disposed, which the refresh
   * loop uses as its stop signal.
   */
  private static final AtomicReference<Watcher> instance = new AtomicReference<Watcher>(new Watcher());

  private final JRebelLicensing licensing = new JRebelLicensingCLI();
  /**
   * Volatile because it is written under the Watcher monitor but read by the refresh thread under
   * licenseRefreshLock, a different lock.
   */
  private volatile long delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
  private final long delayApiAvailabilityCheck = TimeUnit.MINUTES.toMillis(1);
  /**
   * 0 means no pending-activation polling; otherwise the millisecond time at which 10-second
   * polling began.
   */
  private volatile long pollStartTime = 0L;

  private final Thread refreshThread;
  private final Object licenseRefreshLock = new Object();
  private volatile LicensingStatus lastLicensingStatus;
  private final CopyOnWriteArrayList<Listener> licenseStatusChangeListeners = new CopyOnWriteArrayList<Listener>();
  private final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean(false);
  private final AtomicReference<ScheduledFuture<?>> licenseAvailCheckTimer = new AtomicReference<ScheduledFuture<?>>(null);

  /**
   * The initial loading status is set before the thread starts; the thread's first read of
   * instance waits for class initialization to finish, so it sees this watcher.
   */
  private Watcher() {
    log.info("Watcher starting, isProbablyLicenseServer: {}, self: {}", isProbablyLicenseServer(), this);
    this.lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();
    refreshThread = createRefreshThread();
    refreshThread.start();
  }

  private static Thread createRefreshThread() {
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        // Re-reads instance on each pass so dispose can end the loop; wait releases the lock,
        // which lets wakeupInstance notify and cut the wait short.
        while (!Thread.currentThread().isInterrupted()) {
          final Watcher watcher = instance.get();
          if (watcher != null) {
            synchronized (watcher.licenseRefreshLock) {
              try {
                watcher.refreshLicenseStatus();
              } catch (Exception e) {
                log.error(e);
              }
              try {
                log.trace("waiting for {} sec", watcher.delayRefreshIntervalSeconds);
                // E.g. 10 s waits 10,000 ms and 3600 s waits 3,600,000 ms; any wakeup simply
                // refreshes early.
                watcher.licenseRefreshLock.wait(TimeUnit.SECONDS.toMillis(watcher.delayRefreshIntervalSeconds));
              } catch (InterruptedException ie) {
                log.info("Watcher shutting down");
                // Restores the interrupt flag so the while condition ends the loop.
                Thread.currentThread().interrupt();
              }
            }
          } else {
            log.info("Watcher disposed, stopping refreshThread");
            break;
          }
        }
      }
    }, "rebel-lwatch");
    // A daemon thread does not keep the JVM alive.
    thread.setDaemon(true);
    return thread;
  }

  /**
   * Calling this forces class initialization, which creates the instance and starts the refresh
   * thread.
   */
  public static void init() {
    // initialize the class; license watching continues in the background
  }

  public static boolean isInitialized() {
    return instance.get() != null;
  }


  public static JRebelLicensing getLicensing() {
    return instance.get().licensing;
  }

  /**
   * Preferred license values 1 and 2 count as a license server; the result is only logged at
   * startup.
   */
  private boolean isProbablyLicenseServer() {
    int prefLicense = JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault();
    return 1 == prefLicense || 2 == prefLicense;
  }

  /**
   * addIfAbsent ignores a listener registered twice; the copy-on-write list lets a listener remove
   * itself while listeners are being notified.
   */
  public static void listenForLicenseChange(Listener listener) {
    log.debug("listenForLicenseChange {}", listener);
    instance.get().licenseStatusChangeListeners.addIfAbsent(listener);
  }

  public static void removeLicenseChangeListener(Listener listener) {
    log.debug("removeLicenseChangeListener {}", listener);
    instance.get().licenseStatusChangeListeners.remove(listener);
  }

  private void refreshLicenseStatus() {
    log.trace("refreshLicenseStatus");
    licensing.getLicensingStatus();
  }

  public static void gotSomeLicensingStatus(@Nullable LicensingStatus status) {
    log.trace("gotSomeLicensingStatus() {}", status);
    if (status == null) {
      return;
    }
    instance.get().updateLicensingState(status);
  }

  /**
   * Synchronized so that status comparison, listener notification and interval changes from
   * concurrent callers happen one at a time.
   */
  private synchronized void updateLicensingState(@NotNull LicensingStatus status) {
    if (!status.isValid()) {
      // Called for its side effect of starting the availability timer; the result is ignored.
      isTrialRegistrationAPIAvailable();  // check whether the trial registration API is available
    }
    if (!status.equals(lastLicensingStatus)) {
      log.debug("detected change in license. notifying listeners");
      log.debug("previous: {}", lastLicensingStatus);
      log.debug("new: {}", status);
      licenseStatusChanged(status);
    }
    // Age is truncated to whole minutes, so polling that began 26 minutes ago gives 26 > 25 and
    // drops back to hourly; the running wait is at most 10 s, so the next wait picks up the new
    // value.
    if (pollStartTime != 0) {
      long age = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - pollStartTime);
      log.trace("poller age is {} minutes", age);
      if (age > 25) {
        // polling has been going on too long, fall back to the hourly interval
        pollStartTime = 0;
        delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
        log.trace("poller stopped");
      }
    }
  }

  private void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("licenseStatusChanged() " + newStatus);
    // Stored before listeners run so getLastLicensingStatus returns the new status inside a
    // callback; a throwing listener is logged and the rest are still called.
    this.lastLicensingStatus = newStatus;
    updateRefreshInterval(newStatus);
    for (Listener listener : licenseStatusChangeListeners) {
      try {
        listener.licenseStatusChanged(newStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  private void updateRefreshInterval(LicensingStatus status) {
    long oldDelay = delayRefreshIntervalSeconds;

    // The pending start time is only reset when a changed pending status arrives, so unchanged
    // pending statuses let the 25-minute limit expire.
    if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
      // activation pending, poll every 10 seconds
      delayRefreshIntervalSeconds = 10;
      pollStartTime = System.currentTimeMillis();
    } else if (isLsFloatingOnlineLicense(status.license)) {
      // floating online license, check every minute
      delayRefreshIntervalSeconds = TimeUnit.MINUTES.toSeconds(1);
      pollStartTime = 0;
    } else {
      // poll in lowest frequency for others
      delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
      pollStartTime = 0;
    }
    log.trace("updateRefreshInterval to {} seconds", delayRefreshIntervalSeconds);

    // Without this wake, a switch from 3600 s to 10 s would leave the thread waiting up to an
    // hour.
    if (oldDelay != delayRefreshIntervalSeconds) {
      // wake up the refresh thread so it picks up the new "delayRefreshIntervalSeconds"
      wakeupInstance();
    }
  }

  /**
   * A token type of 0 with no offline lease counts as floating online; a null license never does.
   */
  private boolean isLsFloatingOnlineLicense(Licensing.SDKLicenseInfo license) {
    return license != null && license.getLsTokenType() == 0 && !license.isOfflineLease();
  }

  public static @NotNull LicensingStatus getLastLicensingStatus() {
    return instance.get().lastLicensingStatus;
  }

  public static @Nullable Licensing.SDKLicenseInfo getLastLicensingInfo() {
    return getLastLicensingStatus().license;
  }

  private void wakeupInstance() {
    synchronized (licenseRefreshLock) {
      licenseRefreshLock.notifyAll();
    }
  }

  public static boolean hasValidLicense() {
    return getLastLicensingStatus().isValid();
  }

  // while no license is found and the API is unavailable, schedule a repeated check every minute
  private boolean checkTrialRegistrationAPIAvailable() {
    // Sticky: once the API has been seen as available this returns true without asking the backend
    // again.
    if (trialRegistrationAPIAvailable.get()) {
      return true;
    }

    log.trace("Watcher is checking trialRegistrationAPIAvailable status");
    trialRegistrationAPIAvailable.set(licensing.isTrialRegistrationAvailable());

    LicensingStatus status = getLastLicensingStatus();
    boolean licenseFound = status.hasLicense();

    if (licenseFound) {
      log.trace("Don't create timer task because license found");
      stopConnectionCheckTimer();
    } else if (!trialRegistrationAPIAvailable.get()) {
      // At most one timer runs; if two threads race, the compareAndSet loser cancels its own
      // timer.
      if (licenseAvailCheckTimer.get() == null) {
        log.trace("Create timer to check Registration API availability, delay is {}ms", delayApiAvailabilityCheck);
        // The first check and each gap between checks are 60,000 ms.
        ScheduledFuture<?> timer = SharedScheduler.getExecutor().scheduleWithFixedDelay(() -> checkTrialRegistrationAPIInTimer(), delayApiAvailabilityCheck, delayApiAvailabilityCheck, TimeUnit.MILLISECONDS);
        // another thread may have created a timer meanwhile
        if (!licenseAvailCheckTimer.compareAndSet(null, timer)) {
          log.trace("Purge created timer because some process already has created one, time delay " + delayApiAvailabilityCheck + "ms");
          timer.cancel(true);
        }
      }
    }
    return trialRegistrationAPIAvailable.get();
  }

  /**
   * Timer callback; it cancels the timer itself once the API is available, while a found license
   * cancels it inside checkTrialRegistrationAPIAvailable.
   */
  final void checkTrialRegistrationAPIInTimer() {
    if (checkTrialRegistrationAPIAvailable()) {
      log.trace("LicenseAPI is available, timer is cancelling");
      stopConnectionCheckTimer();
    } else {
      log.trace("Timer LicenseAPI availability checking task has not detected connection");
    }
  }

  private void stopConnectionCheckTimer() {
    @Nullable
    ScheduledFuture<?> timer = licenseAvailCheckTimer.getAndSet(null);
    if (timer != null) {
      timer.cancel(true);
    }
  }

  /**
   * Nulls the instance first so the refresh loop breaks, then wakes and interrupts the thread and
   * waits up to 500 ms for it to end, throwing if it is still alive.
   */
  private static void dispose() {
    Watcher instance = Watcher.instance.getAndSet(null);
    if (instance == null) {
      return;
    }
    log.info("Disposing of watcher: {}", instance);

    instance.stopConnectionCheckTimer();
    instance.licenseStatusChangeListeners.clear();
    instance.wakeupInstance();
    Thread refreshThread = instance.refreshThread;
    if (refreshThread != null) {
      refreshThread.interrupt();
      try {
        refreshThread.join(500);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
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

  public interface Listener {

    void licenseStatusChanged(LicensingStatus newStatus);
  }

  public static void listenForRealLicenseStatusOnce(final Listener listener) {
    listenForRealLicenseStatus(listener, true);
  }

  public static void listenForRealLicenseStatus(final Listener listener) {
    listenForRealLicenseStatus(listener, false);
  }

  /**
   * The wrapper skips loading statuses, and in one-shot mode removes itself before delivering, so
   * it is called at most for the first real status it receives.
   */
  private static void listenForRealLicenseStatus(final Listener listener, final boolean removeAfterFirst) {

    Listener pendingIgnoringListener = new Listener() {

      @Override
      public void licenseStatusChanged(LicensingStatus newStatus) {

        if (newStatus.isLoading()) {
          // ignore loading status
          return;
        }
        if (removeAfterFirst) {
          // one shot only
          removeLicenseChangeListener(this);
        }
        listener.licenseStatusChanged(newStatus);
      }


      // Delegates so log lines for add and remove show the wrapped listener.
      @Override
      public String toString() {
        return listener.toString();
      }

    };

    listenForLicenseChange(pendingIgnoringListener);

    // the status may have changed before the listener was registered
    pendingIgnoringListener.licenseStatusChanged(getLastLicensingStatus());
  }
}
