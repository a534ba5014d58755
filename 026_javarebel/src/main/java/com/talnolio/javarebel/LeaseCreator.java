/*
 * Obtains a usable lease, preferring a valid lease stored offline and otherwise asking the license
 * server through LeaseClient. obtainLease first tries an offline or new lease. Failing that, it
 * passes the lease through refreshLease, ensureValidLease and requireValidLease in turn, each
 * stage handing its result to the next. Server-issued leases go through the LeaseTransformer
 * callback. Server failures are logged and followed by short pauses, and only the last stage
 * rethrows them.
 */
package com.talnolio.javarebel;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

final class LeaseCreator {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  private final LeaseClient client;

  /**
   * Applied to every lease returned by requestLease or updateLease; LeaseManager supplies a
   * LeaseCallback here.
   */
  private final LeaseTransformer callback;

  LeaseCreator(LeaseClient client, LeaseTransformer callback) {
    this.client = client;
    this.callback = callback;
  }

  /**
   * Returns an offline lease, a new server lease or a refreshed one, and throws rather than return
   * an unusable lease, since the final stage either yields a valid or new lease or rethrows.
   */
  @Nonnull
  public final EnterpriseLicenseData obtainLease(EnterpriseLicenseData existing)
      throws LicenseServerException, Licensing.ActivationException {
    if (existing == null) {
      try {
        EnterpriseLicenseData obtained = loadOfflineLease();
        if (obtained == null) {
          LOG.info("Contacting License Server");
          obtained = requestNewLease();
        }
        // When either call yields a lease it is returned here; when requestNewLease throws,
        // existing stays null and the chain below makes two more new-lease attempts before the
        // exception escapes.
        existing = obtained;
        if (obtained != null) {
          return obtained;
        }
      } catch (LicenseServerException e) {
        LOG.warn("Inital lease create failed: {}", e.getMessage());
      }
    } else {
      // A valid offline lease needs no server contact; an invalid or online one falls through to
      // be refreshed.
      if (existing.isOffline() && existing.isValid()) {
        return existing;
      }
    }

    LOG.info("Trying to update lease with the License Server. {}", existing);
    long ts = System.currentTimeMillis();

    EnterpriseLicenseData renewed = refreshLease(existing);
    // Example: updateLease fails and the old lease has expired, so refreshLease pauses 3 s and
    // returns it, ensureValidLease's new-lease request fails and it pauses 5 s, and
    // requireValidLease tries once more and rethrows.
    renewed = ensureValidLease(renewed);
    renewed = requireValidLease(renewed);

    LOG.info("Lease updated in {}ms (lease = {}).", System.currentTimeMillis() - ts, renewed);

    return renewed;
  }

  /**
   * Returns null for null input, the transformed update on success, or the unchanged lease after a
   * 3-second pause when the server call fails.
   */
  private EnterpriseLicenseData refreshLease(EnterpriseLicenseData existing) throws Licensing.ActivationException {
    if (existing == null) {
      return null;
    }
    try {
      EnterpriseLicenseData renewed = client.updateLease(existing);
      return transform(renewed);
    } catch (LicenseServerException e) {
      LOG.info("Lease update failed for '{}', {}", existing, e.getMessage());
      // wait a few seconds before continuing
      ThreadUtil.sleep(TimeUnit.SECONDS.toMillis(3));
    }
    return existing;
  }

  /**
   * A null or invalid lease triggers one new-lease request; on server failure the unusable lease
   * is passed on after a 5-second pause instead of throwing.
   */
  private EnterpriseLicenseData ensureValidLease(EnterpriseLicenseData existing) throws Licensing.ActivationException {
    if (existing == null || !existing.isValid()) {
      LOG.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease ..", existing);
      try {
        EnterpriseLicenseData obtained = requestNewLease();
        return obtained;
      } catch (LicenseServerException e) {
        LOG.info("First lease create failed: {}", e.getMessage());
        // wait a few seconds before continuing
        ThreadUtil.sleep(TimeUnit.SECONDS.toMillis(5));
      }
    }
    return existing;
  }

  /**
   * Last attempt for a null or invalid lease; here a server failure reaches the caller.
   */
  private EnterpriseLicenseData requireValidLease(EnterpriseLicenseData existing)
      throws Licensing.ActivationException, LicenseServerException {
    if (existing == null || !existing.isValid()) {
      try {
        EnterpriseLicenseData obtained = requestNewLease();
        return obtained;
      } catch (LicenseServerException e) {
        LOG.warn("Lease update FAILED! License Server licensing will now expire!");
        throw e;
      }
    }
    return existing;
  }

  @Nonnull
  private EnterpriseLicenseData transform(EnterpriseLicenseData enterpriseLicenseData) {
    return callback.transform(enterpriseLicenseData);
  }

  @Nonnull
  private EnterpriseLicenseData acquireLease() throws LicenseServerException, Licensing.ActivationException {
    EnterpriseLicenseData data = loadOfflineLease();
    if (data != null) {
      return data;
    }
    LOG.info("Contacting License Server");
    return requestNewLease();
  }

  /**
   * Requests a lease from the server and passes it through the transformer; LicenseServerException
   * propagates.
   */
  @Nonnull
  private EnterpriseLicenseData requestNewLease() throws LicenseServerException, Licensing.ActivationException {
    EnterpriseLicenseData obtained = client.requestLease(-1);
    obtained = transform(obtained);
    LOG.info("Lease successfully acquired. Lease: {}", obtained);
    return obtained;
  }

  /**
   * Returns a valid locally stored lease or null; an invalid stored lease is deleted so later
   * lookups stop finding it.
   */
  private static EnterpriseLicenseData loadOfflineLease() {
    EnterpriseLicenseData offlineLica = EnterpriseLicenseData.loadOffline();
    if (offlineLica != null) {
      if (offlineLica.isValid()) {
        // A valid offline token exists
        LOG.infoEcho("Found offline lease from local storage.. executing JRebel with offline licensing.");
        LOG.info("Lease : {}", offlineLica);
        return offlineLica;
      } else {
        // Delete the invalid offline lease.
        OfflineLeaseStore.delete();
      }
    } else {
      LOG.trace("No offline lease found from local storage");
    }
    return null;
  }

  /**
   * Transformer hook, also holding the server path templates (some with a %s placeholder) and
   * request parameter names as shared constants.
   */
  public interface LeaseTransformer {
    String LICENSE_STATUS_PATH = "/jrebel/license-status";
    String LEASES_PATH = "/jrebel/leases";
    String LEASE_UPDATE_PATH = "/jrebel/leases/%s";
    String LEASE_DELETE_PATH = "/jrebel/leases/%s";
    String STATISTICS_PATH = "/jrebel/statistics";
    String BULK_STATISTICS_PATH = "/agent/bulk-statistics";
    String CLIENT_STATE_PATH = "/api/rebel-client/state/%s";
    String ON_REACTIVATE_PATH = "/agent/on-reactivate";
    String CLIENT_MIGRATED_PATH = "/agent/client-migrated";
    String FEATURES_PATH = "/agent/features";
    String PARAM_USERNAME = "username";
    String PARAM_GUID = "guid";
    String PARAM_OLD_GUID = "oldGuid";
    String PARAM_CLIENT_TIME = "clientTime";
    String PARAM_TOKEN = "token";
    String PARAM_DURATION = "duration";
    String PARAM_REDEPLOYS = "redeploys";
    String PARAM_RANDOMNESS = "randomness";
    String PARAM_OFFLINE = "offline";
    String PARAM_OFFLINE_DAYS = "offlineDays";
    String PARAM_REBEL_VERSION = "rebelVersion";
    String PARAM_CLIENT_PROTOCOL_VERSION = "clientProtocolVersion";
    String PARAM_SIGNATURE = "signature";
    String PARAM_DEFINED_USER_ID = "definedUserId";
    String PARAM_OLD_DEFINED_USER_ID = "oldDefinedUserId";
    String PARAM_PRODUCT = "product";
    String RESULT_SUCCESS = "success";
    String RESULT_ERROR = "error";

    EnterpriseLicenseData transform(EnterpriseLicenseData enterpriseLicenseData);
  }
}
