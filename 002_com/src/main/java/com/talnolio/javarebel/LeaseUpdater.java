/*
 * Produces a renewed lease for one client. A valid stored offline lease wins outright. Otherwise a
 * held offline lease is dropped and up to four steps run in order: update the held lease, two
 * new-lease requests, and a last request that falls back to the held lease if it is still valid. A
 * failing step pauses 3 or 5 seconds before the next one runs.
 */
package com.talnolio.javarebel;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

class LeaseUpdater {

  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");

  private final LicenseServerClient client;

  LeaseUpdater(LicenseServerClient client) {
    this.client = client;
  }

  /**
   * Example: there is no stored lease and an online lease is held. updateLease throws, so there is
   * a 3 s pause, and both recoveries throw LicensingException with 5 s each; if the final request
   * succeeds, about 13 s plus call time have passed.
   */
  public LicenseDto obtainLease(LicenseDto lease) throws LicensingException, ActivationException {
    LicenseDto localLease = loadStoredLease();
    if (localLease != null) {
      return localLease;
    }
    // Dropping an offline held lease makes updateExistingLease skip, and the final step then has
    // nothing to fall back to.
    lease = discardStaleLease(lease);

    log.info("Trying to update lease with the License Server. {}", lease);

    long startTime = System.currentTimeMillis();
    LicenseDto updatedLease = LeaseUpdateChain.pending(lease)
          .applyUpdate(this::updateExistingLease)
          .applyUpdate(this::recoverFirstAttempt)
          .applyUpdate(this::recoverSecondAttempt)
          .applyUpdate(this::recoverOrFallback)
          .getLease();
    log.info("Lease updated in {}ms (lease = {}).", (System.currentTimeMillis() - startTime), updatedLease);

    return updatedLease;
  }

  private LicenseDto discardStaleLease(LicenseDto lease) {
    if (lease != null && lease.isOffline()) {
      log.info("Offline lease information lost - will get new lease");
      return null;
    }

    return lease;
  }

  private LicenseDto updateExistingLease(LicenseDto lease) throws ActivationException {
    if (lease == null) {
      return null;
    }

    try {
      return client.updateLease(lease);
    } catch (LicensingException e) {
      log.info("Lease update failed for '{}', {}", lease, e.getMessage());
      Sleeper.sleep(TimeUnit.SECONDS.toMillis(3));
      return null;
    }
  }

  private LicenseDto recoverFirstAttempt(LicenseDto lease) throws ActivationException {
    return recoverLease(lease, 1);
  }

  private LicenseDto recoverSecondAttempt(LicenseDto lease) throws ActivationException {
    return recoverLease(lease, 2);
  }

  private LicenseDto recoverLease(LicenseDto lease, int attempt) throws ActivationException {
    if (lease != null) {
      log.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease .. {}", lease, attempt);
    }

    try {
      return requestLease();
    } catch (ActivationException e) {
      // Fault code 25 turns keep-offline off and yields null, so the next step tries again; any
      // other activation fault aborts the whole update.
      if (e.getFaultCode() == 25) {
        log.info("Offline leases forbidden - switching off keep-offline");
        ActivationManager.getInstance().setKeepOffline(false);
        return null;
      }

      throw e;
    } catch (LicensingException e) {
      log.info("First lease create failed: {}", e.getMessage());
      Sleeper.sleep(TimeUnit.SECONDS.toMillis(5));
      return null;
    }
  }

  private LicenseDto recoverOrFallback(LicenseDto lease) throws ActivationException, LicensingException {
    try {
      return requestLease();
    } catch (LicensingException e) {
      // Only a held lease that is still valid now is reused; otherwise the error propagates, and
      // renewLease keeps its old field.
      if (lease != null && lease.isValidNow()) {
        log.warn("Lease updates failed, but existing lease was still valid - using that one.");
        return lease;
      } else {
        log.warn("Lease update FAILED! License Server licensing will now expire!");
        throw e;
      }

    }
  }

  private LicenseDto requestLease() throws LicensingException, ActivationException {
    if (isOfflineAllowed()) {
      return requestOfflineLease();
    }

    return requestOnlineLease();
  }

  private boolean isOfflineAllowed() {
    return ActivationManager.getInstance().isOfflineEnabled();
  }

  private LicenseDto requestOfflineLease() throws LicensingException, ActivationException {
    LicenseDto lease = client.acquireLease(getOfflineLeaseDuration(), true);
    lease.saveIfOffline();
    log.info("Offline lease successfully acquired. Lease: {}", lease);
    return lease;
  }

  private int getOfflineLeaseDuration() {
    // Configured days are clamped to 1..15 with a default of 7; for example 30 gives 15 and 0
    // gives 1.
    return Math.min(Math.max(ConfigProperties.getInt("rebel.ide.offline_lease_duration", 7), 1), 15);
  }

  private LicenseDto requestOnlineLease() throws LicensingException, ActivationException {
    LicenseDto lease = client.acquireDefaultLease();
    log.info("Online lease successfully acquired. Lease: {}", lease);
    return lease;
  }

  /**
   * Returns a stored offline lease only while it is valid; an expired one is deleted from storage,
   * and null means none is usable.
   */
  private LicenseDto loadStoredLease() {
    LicenseDto lease = LicenseDto.loadOfflineLease();
    if (lease != null) {
      if (lease.isValidNow()) {
        log.info("Lease : {}", lease);
        return lease;
      } else {
        ActivationManager.getInstance().clearOfflineLease();
      }
    } else {
      log.trace("No offline lease found from local storage");
    }

    return null;
  }

}
