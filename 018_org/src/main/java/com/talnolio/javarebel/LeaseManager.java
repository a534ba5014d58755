/*
 * Tracks a license-server lease for the running process, plus a state flag that records whether
 * license-server licensing is currently usable. A single instance, created by getInstance,
 * registers for redeploy statistics and forwards each event to the server. acquireLease first
 * looks for a still-valid offline lease in local storage and contacts the server only when none is
 * found. updateLease renews the lease each time it is called, and falls back to two fresh
 * acquisition attempts when renewal fails. The offline methods take a lease for a number of days,
 * save it locally, and later delete it on the server and on disk; most methods that touch the
 * lease, state or timestamps are synchronized on the instance.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

import com.talnolio.javarebel.LicenseServerProtocol.Result;
import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringStyle;
import org.zeroturnaround.bundled.org.bouncycastle.util.encoders.Base64;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

/**
 * Manages the leases acquired from the license server. Also keeps
 * track of the current state
 */
public final class LeaseManager implements StatisticsCollector.RedeployStatisticsListener {
  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Values for state. Its initial value of zero is neither of these, so isOnline is false until
   * setOnline has run.
   */
  private static final int STATE_ACQUIRED = 1;
  private static final int STATE_FAILED = 2;
  /**
   * Lazily created singleton; creation is guarded by the synchronized getInstance.
   */
  private static LeaseManager instance;

  /**
   * Every server call goes through this client. connectToServer replaces it only after a fresh
   * client validates successfully.
   */
  private LicenseServerClient client;

  private OfflineLease lease;
  private Calendar lastSuccessfullyUpdated;
  private Calendar lastUpdateAttempt;

  /**
   * Result of the last tryAcquireLease. It is null while an attempt is in progress or when no
   * server is configured; otherwise it records whether a lease came back. Being static and
   * volatile, it can be read without the instance lock.
   */
  private static volatile Boolean leaseAcquired;

  /**
   * Becomes STATE_ACQUIRED or STATE_FAILED once setOnline or setOffline has run.
   */
  private int state;

  private LeaseManager() {
    client = new LicenseServerClient();
    // Registering here publishes this before construction finishes. From then on, each redeploy
    // event reaches onRedeployStatisticsEvent.
    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
    log.debug("LeaseManager added as RedeployStatisticsObserver. client is: " + client);
  }

  public final synchronized OfflineLease acquireLease() {
    // When a valid stored lease exists, loadOfflineLease already sets lease and the online state,
    // so that branch returns it directly.
    final OfflineLease oldLease = loadOfflineLease();
    if (oldLease == null) {
      log.info("Contacting license server");
      boolean acquired = acquireLeaseNow();
      if (acquired) {
        setOnline();
        if (lease != null) {
          acquireFailoverUrl();
        }
        return lease;
      }
      // On failure the IDE is warned, state becomes failed and the caller gets null.
      notifyInitializationFailed();
      setOffline();
      return null;
    }
    return oldLease;
  }

  public final synchronized OfflineLease loadOfflineLease() {
    OfflineLease offlineLease = OfflineLease.loadOffline();
    if (offlineLease != null) {
      // An expired stored lease is deleted only locally; the seat on the server stays taken, as
      // the log message warns.
      if (offlineLease.isValidNow()) {
        log.infoEcho("Found offline lease from local storage.. executing JRebel with offline licensing.");
        log.info("Lease : " + offlineLease);
        lease = offlineLease;
        setOnline();
        return lease;
      } else {
        try {
          OfflineLeaseStorage.deleteOfflineLease();
          log.infoEcho("Local offline seat deleted. Warning: seat was NOT freed up on the server!");
        } catch (Exception e) {
          log.errorEcho("Following error occured when removing offline token: " + e.getMessage());
        }
      }
    } else {
      log.debug("No offline lease found from local storage");
    }
    // Reached when no lease was stored or the stored one had expired; both cases set state to
    // failed. The lease field itself is not cleared here.
    setOffline();
    return null;
  }

  /**
   * test connection to server
   *
   * @return the result of the connection check
   * @throws LicenseException in case of unknown problems
   */
  public final Result connectToServer() throws LicenseException {
    // A separate client is tested first, so a failed check leaves the working client in place.
    LicenseServerClient newClient = new LicenseServerClient();
    Result validateConnection = newClient.validateConnection();

    // Only an exact "SUCCESS" status switches clients. Any other status is simply returned to the
    // caller.
    if ("SUCCESS".equals(validateConnection.status)) {
      client = newClient;
    }

    return validateConnection;
  }

  public final Result releaseSeat() throws LicenseException {
    return client.getLicenseStatus();
  }

  /**
   * acquires lease from license server
   *
   * @return true in case of success, false otherwise
   */
  private synchronized boolean acquireLeaseNow() {
    return tryAcquireLease(false);
  }

  private static Boolean getLeaseAcquired() {
    return leaseAcquired;
  }

  /**
   * When updateState is true (renewal from updateLease), the lease and timestamps are still set.
   * The online/offline state, the stored license type id and the log lines are left for
   * updateLease to decide.
   */
  private boolean tryAcquireLease(boolean updateState) {
    leaseAcquired = null;
    if (isClientUnavailable()) {
      return false;
    }
    OfflineLease newLease = client.acquireLease(-1);
    leaseAcquired = (newLease != null);
    if (newLease != null) {
      lease = newLease;
      lastUpdateAttempt = Calendar.getInstance();
      // Cloned so the two timestamps are separate objects and later changes to one cannot alter
      // the other.
      lastSuccessfullyUpdated = (Calendar)lastUpdateAttempt.clone();
      if (!updateState) {
        setOnline();
        OfflineLeaseStorage.saveLicenseTypeId(lease.getLicenseTypeId());
        log.info("Lease successfully acquired. Lease: " + lease);
      }
    } else {
      lastUpdateAttempt = Calendar.getInstance();
      if (!updateState) {
        setOffline();
        log.warn("Failed to acquire license server lease!");
      }
    }
    boolean result = (newLease != null);
    return result;
  }

  private boolean isClientUnavailable() {
    return client == null || client.getServerRootUrl() == null;
  }

  /**
   * Verify that the lease is valid, otherwise attempt to reserve a managed seat
   *
   * @return true if lease valid or successfully reserved
   */
  public final synchronized boolean verifyLease() {
    // Counts as valid only for an offline lease that has not expired. An online lease always falls
    // through to reserving a managed seat.
    boolean valid = ((lease != null && lease.isOffline()) ? ((lease.isValidNow()) ? true : false) : false);
    if (!valid) {
      valid = client.reserveManagedSeat();
      if (!valid) {
        setOffline();
        notifyReserveFailed();
        log.errorEcho(new String(org.zeroturnaround.bundled.org.bouncycastle.util.encoders.Base64.decode("Q2FuJ3QgcmVzZXJ2ZSBhIG1hbmFnZWQgc2VhdA==")));
      }
    }
    return valid;
  }

  /**
   * updates lease periodically to the license server
   */
  public final synchronized void updateLease() {
    // Renewal runs only while state is acquired. Once setOffline has run, this method does nothing
    // until an acquisition elsewhere sets the state online again.
    if (!isOnline()) {
      return;
    }

    // A still-valid offline lease needs no renewal from the server.
    if (lease != null && lease.isOffline() && lease.isValidNow()) {
      return;
    }

    boolean updated = false;
    log.info("Trying to update lease with the license server.");
    long start = System.currentTimeMillis();

    // The short-circuit skips the server call when there is no lease and treats that as a failed
    // update.
    updated = lease != null && client.updateLease(lease);
    if (!updated) {
      log.info("Lease update failed (lease id = " + getLeaseId() + "). Trying to recover by requesting a new lease ..");

      // Recovery waits 3 s before the first new acquisition and 30 s before the second. Because
      // this method holds the instance lock, a failing renewal can block other synchronized calls
      // for over 33 s plus network time.
      ThreadSleeper.sleep(3000);

      // Try to acquire lease 2 times
      boolean acquired = tryAcquireLease(true);
      if (!acquired) {
        ThreadSleeper.sleep(30000);
        acquired = tryAcquireLease(true);
      }
      if (!acquired) {
        lastUpdateAttempt = Calendar.getInstance();
        log.warn("Lease update FAILED! License server licensing will now expire!");
        // isOnline is still true here because tryAcquireLease(true) never changes state. This
        // makes the notification and setOffline happen once per drop from online to failed.
        if (isOnline()) {
          notifyLeaseUpdateFailed();
          setOffline();
        }
      } else {
        updated = true;
      }
    }

    // Also reached after a successful re-acquisition, so the timestamps and online state are set
    // on both success paths.
    if (updated) {
      lastUpdateAttempt = Calendar.getInstance();
      lastSuccessfullyUpdated = (Calendar)lastUpdateAttempt.clone();
      setOnline();
      long finish = System.currentTimeMillis();
      log.info("Lease successfully updated in " + (finish - start) + " ms (lease id = " + getLeaseId() + ").");
    }
    log.trace("Lease after update: {}", lease);
  }

  private Long getLeaseId() {
    return (lease != null) ? lease.getLeaseId() : null;
  }

  /**
   * Submits redeploy statistics to LS
   *
   * @param args the redeploy event
   */
  private void submitStatistics(final StatisticsCollector.RedeployStatisticsEvent args) {
    if (isClientUnavailable()) {
      return;
    }
    boolean acquireLease = false;
    // Only the lease check holds the lock; the network call below runs outside it, so submitting
    // statistics does not block lease renewal.
    synchronized (this) {
      if (lease != null && !lease.isOffline()) {
        acquireLease = true;
      }
    }
    // A lease that is present and not offline sends with false. Any other case sends with true and
    // logs a failure as acceptable.
    if (acquireLease) {
      log.trace("Class reloaded. Submitting statistics to server ..");
      if (client.submitStatistics(args, false)) {
        log.info("Class reload statistics submitted to license server.");
      }
    } else {
      if (client.submitStatistics(args, true)) {
        log.info("Class reload statistics submitted to license server.");
      } else {
        log.info("Class reloaded. Submitting statistics to LS failed, but that's okay.");
      }
    }
  }

  /**
   * Throws code 6 when no server is configured and code 5, carrying the client's status message,
   * when no lease is returned. On success it saves the lease and returns true, so it never returns
   * false.
   */
  public final boolean goOffline(int periodInDays) throws Licensing.ActivationException {
    log.info("going offline ..");
    if (isClientUnavailable()) {
      throw new Licensing.ActivationException(6, null);
    }

    OfflineLease offlineLease = client.acquireLease(periodInDays);
    if (offlineLease != null) {
      offlineLease.save();
      log.infoEcho("Successfully acquired an offline token. Valid until " + offlineLease.getValidUntilString());
      return true;
    } else {
      log.warnEcho("Unable to acquire the offline token!");
      throw new Licensing.ActivationException(5, null, client.getStatusMessage());
    }
  }

  public final void deactivateOffline() throws Licensing.ActivationException {
    if (isClientUnavailable()) {
      throw new Licensing.ActivationException(6, null);
    }

    // Reads storage directly, so it works whether or not loadOfflineLease has run.
    OfflineLease offlineLease = OfflineLeaseStorage.getOfflineLease();
    if (offlineLease == null) {
      log.infoEcho("No offline token exists.. nothing to be done!");
      return;
    }

    try {
      log.info("Deleting lease on server-side ..");
      boolean deleted = client.deleteLease(offlineLease);
      if (deleted) {
        log.info("Cleaning local offline token information");
        OfflineLeaseStorage.deleteOfflineLease();
        log.infoEcho("Offline seat successfully deactivated.");
      } else {
        log.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
        log.info("  -- BTW, this operation is not supported for license server versions earlier than 2.0.4!");
        throw new Licensing.ActivationException(20, null);
      }
    } catch (Exception e) {
      log.errorEcho("Following error occured when removing offline token: " + e.getMessage());
      throw new Licensing.ActivationException(20, null);
    }
  }

  public static boolean hasOfflineToken() {
    OfflineLease existingOfflineLease = OfflineLeaseStorage.getOfflineLease();
    return (existingOfflineLease != null);
  }

  /**
   * Removes only the local copy, and only when it has expired; the server is not contacted.
   */
  public static void deleteExpiredOfflineSeat() {
    OfflineLease existingOfflineLease = OfflineLeaseStorage.getOfflineLease();
    if (existingOfflineLease != null && !existingOfflineLease.isValidNow()) {
      OfflineLeaseStorage.deleteOfflineLease();
      log.infoEcho("Local expired offline seat deleted.");
    }
  }

  private static void deleteOfflineSeat() {
    try {
      OfflineLeaseStorage.deleteOfflineLease();
      log.infoEcho("Local offline seat deleted. Warning: seat was NOT freed up on the server!");
    } catch (Exception e) {
      log.errorEcho("Following error occured when removing offline token: " + e.getMessage());
    }
  }

  private synchronized OfflineLease getLease() {
    return lease;
  }

  /**
   * acquire the lease and creates a new LicenseInfo instance.
   *
   * @return LicenseInfo
   */
  public final LicenseInfo requestLicense() {
    // On success, a LicenseInfo is built from the lease just stored and initialized. On failure,
    // the returned info carries an error whose message depends on whether a server is configured.
    boolean acquired = acquireLeaseNow();
    if (acquired) {
      LicenseInfo ls = LicenseStatusFactory.create(getLease());
      ls.init();
      return ls;
    } else {
      log.info("Something went wrong while acquiring the lease .. run with debug logging and check the logs for details.");
      LicenseInfo ls = LicenseInfo.create();
      ls.setError(new LicenseException(isClientUnavailable() ? "License Server is not configured" : client.getStatusMessage()));
      return ls;
    }
  }

  @Override
  public final String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).append("lease", lease)
        .append("lastSuccessfullyUpdated", DateFormatter.format(lastSuccessfullyUpdated))
        .append("lastUpdateAttempt", DateFormatter.format(lastUpdateAttempt)).toString();
  }

  /**
   * Checks lease presence and validity and tries to recover by acquiring synchronously.
   *
   * @return true if a valid lease is present afterwards, false otherwise
   */
  @SuppressWarnings("unused")
  private synchronized boolean ensureValidLease() {
    if (lease == null || !lease.isValidNow()) {
      log.warn("No valid LS lease! Attempting to recover by acquiring lease synchronously!");
      acquireLeaseNow();
    }
    // Checked again because acquireLeaseNow can fail and leave a null or expired lease behind.
    if (lease == null || !lease.isValidNow()) {
      return false;
    }
    return true;
  }

  private void acquireFailoverUrl() {
    log.info("Trying to acquire the failover URL ..");
    client.getFallback();
  }

  /**
   * @return true if this client is in online mode
   */
  @Deprecated
  private boolean isOnline() {
    // The initial zero state also counts as not online.
    return (state == STATE_ACQUIRED);
  }

  @Deprecated
  private void setOnline() {
    state = STATE_ACQUIRED;
  }

  @Deprecated
  private void setOffline() {
    state = STATE_FAILED;
  }

  /**
   * Synchronized on the class, so only one instance is ever constructed.
   */
  public static synchronized LeaseManager getInstance() {
    if (instance == null) {
      instance = new LeaseManager();
    }
    return instance;
  }

  private static void notifyInitializationFailed() {
    log.info("Sending IDE notifications for 'notifyLSInitializationFailed'.");
    IDENotificationsFactory.getInstance().notify("License server licensing unavailable!",
        "Failed to acquire a seat from license server.", IDENotifications.IDENotificationLevel.WARN,
        IDENotifications.IDENotificationType.LICENSE_SERVER);
  }

  private static void notifyLeaseUpdateFailed() {
    log.info("Sending IDE notification for 'notifyLSLeaseUpdateFailed'.");
    IDENotificationsFactory.getInstance().notify("License server licensing has become unavailable!",
        "Failed to update the seat with license server.", IDENotifications.IDENotificationLevel.WARN,
        IDENotifications.IDENotificationType.LICENSE_SERVER);
  }

  private static void notifyReserveFailed() {
    log.info("Sending IDE notification for 'notifyLSLeaseUpdateFailed'.");
    IDENotificationsFactory.getInstance().notify("License server licensing has become unavailable!",
        "Failed to reserve seat.", IDENotifications.IDENotificationLevel.WARN,
        IDENotifications.IDENotificationType.LICENSE_SERVER);
  }

  /**
   * Throws the client's pending status as an activation error when a license server is configured.
   *
   * @throws Licensing.ActivationException carrying the client's pending status
   */
  public final void checkActivationError() throws Licensing.ActivationException {
    // Returns quietly only when no server is configured. Otherwise it always throws, whatever the
    // pending status is.
    if (isClientUnavailable()) {
      return;
    }
    int pendingStatus = client.getPendingStatus();
    throw new Licensing.ActivationException(pendingStatus, null);
  }

  @Override
  public final void onRedeployStatisticsEvent(final StatisticsCollector.RedeployStatisticsEvent event) {
    log.debug("LeaseManager.onRedeployStatisticsEvent");
    // Runs on the thread delivering the event, and submitStatistics makes a network call on that
    // thread.
    submitStatistics(event);
  }
}
