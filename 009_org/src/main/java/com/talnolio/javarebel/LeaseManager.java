/*
 * Obtains a license lease, preferring a lease already in local storage and otherwise going to the
 * License Server through the client. The incoming lease flows through a fixed chain of steps:
 * renew it, then make two recovery attempts at creating a new lease, then a last attempt whose
 * failure is thrown to the caller. Each step passes the lease on unchanged unless it is null or
 * its u() returns false, in which case the next step tries to create a new one. Every lease the
 * client returns passes through LicenseApi.handle before use.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Class for easily managing lease.
 */
final class LeaseManager {

  /**
   * One logger shared by all instances, so every lease step logs under the same category.
   */
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  private final z client;

  private final LicenseApi handler;

  LeaseManager(z client, LicenseApi handler) {
    this.client = client;
    this.handler = handler;
  }

  /**
   * Returns a valid offline lease from local storage if there is one. Otherwise tries to update the current lease with
   * the License Server and, if that fails, tries to recover by requesting a new lease.
   * 
   * @param currentLease
   *          current lease
   * @return up-to-date lease
   * @throws h
   *           in case a new lease cannot be created
   */
  @Nonnull
  public v obtainLease(@Nullable v currentLease) throws h, Licensing.ActivationException {
    // A local lease is returned only when its u() is true, and then no server call is made at all.
    v localLease = findLocalLease();
    if (localLease != null) {
      return localLease;
    }

    // A lease whose k() is true is dropped here, so updateLease returns null at once and the
    // refresh steps create a fresh lease.
    if (currentLease != null && currentLease.k()) {
      LOG.info("Offline lease information lost - will get new lease");
      currentLease = null;
    }

    LOG.info("Trying to update lease with the License Server. {}", currentLease);
    final long startTime = System.currentTimeMillis();

    // The order matters: updateLease can leave a lease on which u() is false, and each later step
    // checks that before doing anything, so a renewal that works skips all three creation
    // attempts.
    currentLease = updateLease(currentLease);

    currentLease = refreshFirst(currentLease);

    currentLease = refreshSecond(currentLease);

    currentLease = requireLease(currentLease);

    LOG.info("Lease updated in {}ms (lease = {}).", System.currentTimeMillis() - startTime, currentLease);

    return currentLease;
  }

  /**
   * Returns null for a null input; on an h failure it keeps the lease it was given and calls bl.a
   * with 3000 ms, leaving refreshFirst to judge that lease by u().
   */
  @Nullable
  private v updateLease(@Nullable v currentLease) throws Licensing.ActivationException {
    if (currentLease == null) {
      return null;
    }
    try {
      currentLease = client.a(currentLease);
      currentLease = handleLease(currentLease);
    } catch (h he) {
      LOG.info("Lease update failed for '{}', {}", currentLease, he.getMessage());
      bl.a(TimeUnit.SECONDS.toMillis(3));
    }
    return currentLease;
  }

  @Nullable
  private v refreshFirst(@Nullable v currentLease) throws Licensing.ActivationException {
    return refresh(currentLease, 1);
  }

  private v refreshSecond(@Nullable v currentLease) throws Licensing.ActivationException {
    return refresh(currentLease, 2);
  }

  /**
   * Creates a new lease only when the given one is null or its u() is false, and otherwise returns
   * it as is. The attempt number appears only in the log.
   */
  private v refresh(@Nullable v currentLease, int attempt) throws Licensing.ActivationException {
    if (currentLease == null || !currentLease.u()) {
      if (currentLease != null) {
        LOG.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease .. {}", currentLease, attempt);
      }
      try {
        // if things go wrong, we at least create a request for a new lease
        currentLease = createLease();
      } catch (Licensing.ActivationException ae) {
        // fault code 25: offline leases are forbidden
        if (ae.getFaultCode() == 25) {
          LOG.info("Offline leases forbidden - switching off keep-offline");
          // A fault code 25 is swallowed after calling bk.a(false), and the old lease is kept, so
          // the next step makes another attempt; any other activation fault is thrown.
          bk.a(false);
        } else {
          throw ae;
        }
      } catch (h he) {
        // After an h failure, the lease is left as it was and bl.a is called with 5000 ms before
        // the next attempt. This message is logged on both attempts.
        LOG.info("First lease create failed: {}", he.getMessage());
        bl.a(TimeUnit.SECONDS.toMillis(5));
      }
    }
    return currentLease;
  }

  /**
   * The last attempt: an h failure is logged as a warning and rethrown, and activation exceptions,
   * fault 25 included, pass straight to the caller.
   */
  @Nonnull
  private v requireLease(@Nullable v currentLease) throws Licensing.ActivationException, h {
    if ((currentLease == null || !currentLease.u())) {
      try {
        currentLease = createLease();
      } catch (h he) {
        LOG.warn("Lease update FAILED! License Server licensing will now expire!");
        throw he;
      }
    }
    return currentLease;
  }

  /**
   * Chooses offline or online creation from bk.m(), which is read again on every call.
   */
  private v createLease() throws h, Licensing.ActivationException {
    final v result;
    if (isOfflineLicensing()) {
      result = createOfflineLease();
    } else {
      result = createOnlineLease();
    }
    return result;
  }

  private static boolean isOfflineLicensing() {
    return bk.m();
  }

  @Nonnull
  private v handleLease(v result) {
    return handler.handle(result);
  }

  @Nonnull
  private v createOfflineLease() throws h, Licensing.ActivationException {
    // Asks the client for an offline lease with the clamped day count and the flag true.
    final v result = handleLease(client.a(offlineLeaseDuration(), true));
    LOG.info("Offline lease successfully acquired. Lease: {}", result);
    return result;
  }

  private static int offlineLeaseDuration() {
    final int days = RebelConf.getInteger("rebel.ide.offline_lease_duration", 7);
    // The configured value is clamped to the range 1 to 15. For example, 0 becomes 1, 30 becomes
    // 15, and the default 7 stays 7.
    return Math.min(Math.max(days, 1), 15); // must be [1..15], default 7
  }

  @Nonnull
  private v createOnlineLease() throws h, Licensing.ActivationException {
    // An online request passes -1 as the duration and false as the flag, unlike the offline
    // request.
    final v result = handleLease(client.a(-1, false));
    LOG.info("Online lease successfully acquired. Lease: {}", result);
    return result;
  }

  @Nullable
  private static v findLocalLease() {
    // An invalid stored lease causes a call to bk.b() and a null result, which sends the caller on
    // to the License Server.
    final v localLease = v.w();
    final v result;
    if (localLease != null) {
      if (localLease.u()) {
        LOG.infoEcho("Found offline lease from local storage.. executing JRebel with offline licensing.");
        LOG.info("Lease : {}", localLease);
        result = localLease;
      } else {
        // local lease is no longer valid
        bk.b();
        result = null;
      }
    } else {
      LOG.trace("No offline lease found from local storage");
      result = null;
    }
    return result;
  }

  /**
   * Shared request paths and parameter names, plus the handle hook that every lease returned by
   * the client goes through before the manager passes it on.
   */
  public static interface LicenseApi {

    String LICENSE_STATUS_PATH          = "/jrebel/license-status";
    String LEASES_PATH                  = "/jrebel/leases";
    String LEASE_PATH_FORMAT            = "/jrebel/leases/%s";
    /**
     * This has the same value as LEASE_PATH_FORMAT.
     */
    String LEASE_PATH_FORMAT_2          = "/jrebel/leases/%s";

    String STATISTICS_PATH              = "/jrebel/statistics";
    String BULK_STATISTICS_PATH         = "/agent/bulk-statistics";
    String CLIENT_STATE_PATH_FORMAT     = "/api/rebel-client/state/%s";
    String ON_REACTIVATE_PATH           = "/agent/on-reactivate";
    String CLIENT_MIGRATED_PATH         = "/agent/client-migrated";
    String FEATURES_PATH                = "/agent/features";

    String USERNAME_PARAM               = "username";
    String GUID_PARAM                   = "guid";
    String OLD_GUID_PARAM               = "oldGuid";
    String CLIENT_TIME_PARAM            = "clientTime";
    String TOKEN_PARAM                  = "token";
    String DURATION_PARAM               = "duration";
    String REDEPLOYS_PARAM              = "redeploys";
    String RANDOMNESS_PARAM             = "randomness";
    String OFFLINE_PARAM                = "offline";
    String OFFLINE_DAYS_PARAM           = "offlineDays";
    String OFFLINE_AUTO_RENEWAL_PARAM   = "offlineAutoRenewal";
    String REBEL_VERSION_PARAM          = "rebelVersion";

    String CLIENT_PROTOCOL_VERSION_PARAM = "clientProtocolVersion";
    String SIGNATURE_PARAM              = "signature";
    String DEFINED_USER_ID_PARAM        = "definedUserId";
    String OLD_DEFINED_USER_ID_PARAM    = "oldDefinedUserId";
    String PRODUCT_PARAM                = "product";

    String SUCCESS_PARAM                = "success";
    String ERROR_PARAM                  = "error";

    v handle(v result);
  }

}
