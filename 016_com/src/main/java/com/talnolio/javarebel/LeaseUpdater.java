/*
 * Renews a license lease in a fixed order. A valid offline lease stored locally wins outright;
 * otherwise the current lease goes through a chain of LeaseStep objects held in a LeaseHolder,
 * where the first step returning a non-null lease fixes the result and later steps are skipped.
 * Lease creation picks an offline or online request from the shared keep-offline flag in
 * OfflineLeaseStore, and every lease obtained from the client passes through the LeaseMigrator
 * before it is returned. Server failures in the refresh and recover helpers are logged, paused on
 * and turned into null so the chain can continue, while renewOrKeepLease falls back to a
 * still-valid existing lease.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

final class LeaseUpdater {
    private final LicenseServerClient client;
    private final LeaseMigrator migrator;
    private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");

    /**
     * A step returns the lease it obtained, or null to let the next step in the holder chain try.
     */
    interface LeaseStep {
        Lease apply(Lease lease) throws LeaseServerException, Licensing.ActivationException;
    }

    public interface LeaseMigrator {
        Lease migrate(Lease lease);
    }

    LeaseUpdater(LicenseServerClient client, LeaseMigrator migrator) {
        this.client = client;
        this.migrator = migrator;
    }

    @Nonnull
    public final Lease renewLease(@Nullable Lease lease) throws LeaseServerException, Licensing.ActivationException {
        // A valid lease already saved offline short-circuits the whole server exchange; an invalid
        // stored one is deleted inside findLocalOfflineLease.
        Lease offlineLease = findLocalOfflineLease();
        if (offlineLease != null) {
            return offlineLease;
        }
        // An offline lease passed in is replaced by null, so the steps request a new lease rather
        // than renew it.
        Lease current = discardStaleLease(lease);
        log.info("Trying to update lease with the License Server. {}", current);
        long start = System.currentTimeMillis();
        // each step runs only until one of them yields a lease
        Lease updated = LeaseHolder.unresolved(current)
                .applyStep(LeaseUpdateStep.create(this))
                .applyStep(LeaseRecoverer.create(this))
                .applyStep(LeaseRetryStep.create(this))
                .applyStep(LeaseFallbackStep.create(this))
                .getLease();
        log.info("Lease updated in {}ms (lease = {}).", Long.valueOf(System.currentTimeMillis() - start), updated);
        return updated;
    }

    @Nullable
    final Lease refreshWithClient(@Nullable Lease lease) throws Licensing.ActivationException {
        // Null means there is nothing to renew, and returning null lets the next step in the chain
        // run.
        if (lease == null) {
            return null;
        }
        try {
            // The renewed lease goes through the migrator before it reaches the caller, like every
            // other lease from the client.
            return migrate(this.client.updateLease(lease));
        } catch (LeaseServerException ex) {
            log.info("Lease update failed for '{}', {}", lease, ex.getMessage());
            // A failed renewal waits three seconds before giving null, which delays whatever runs
            // next.
            Pauser.sleep(TimeUnit.SECONDS.toMillis(3L));
            return null;
        }
    }

    @Nullable
    private static Lease discardStaleLease(@Nullable Lease lease) {
        if (lease != null && lease.isOffline()) {
            log.info("Offline lease information lost - will get new lease");
            return null;
        }
        return lease;
    }

    @Nullable
    private Lease retryLeaseCreation(@Nullable Lease lease) throws Licensing.ActivationException {
        return recoverLease(lease, 1);
    }

    @Nullable
    private Lease retryLeaseCreationAgain(@Nullable Lease lease) throws Licensing.ActivationException {
        return recoverLease(lease, 2);
    }

    @Nullable
    final Lease recoverLease(@Nullable Lease lease, int retryTime) throws Licensing.ActivationException {
        // The lease argument only affects logging; recovery always asks for a new lease through
        // acquireLease, and retryTime appears only in the message.
        if (lease != null) {
            log.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease .. {}", lease, Integer.valueOf(retryTime));
        }
        try {
            return acquireLease();
        } catch (Licensing.ActivationException ex) {
            Licensing.ActivationException ex2 = ex;
            // For fault code 25, which the log reports as offline leases being forbidden,
            // keep-offline is switched off so a later acquireLease goes online, and this attempt
            // returns null instead of throwing. Other activation faults are rethrown.
            if (ex.getFaultCode() == 25) {
                log.info("Offline leases forbidden - switching off keep-offline");
                OfflineLeaseStore.setKeepOffline(false);
                return null;
            }
            throw ex2;
        } catch (LeaseServerException createFailure) {
            // Server errors are swallowed after a five-second pause so the chain can try its next
            // step.
            log.info("First lease create failed: {}", createFailure.getMessage());
            Pauser.sleep(TimeUnit.SECONDS.toMillis(5L));
            return null;
        }
    }

    @Nonnull
    final Lease renewOrKeepLease(@Nullable Lease lease) throws Licensing.ActivationException, LeaseServerException {
        try {
            return acquireLease();
        } catch (LeaseServerException createFailure) {
            if (lease != null && lease.isValid()) {
                log.warn("Lease updates failed, but existing lease was still valid - using that one.");
                return lease;
            }
            log.warn("Lease update FAILED! License Server licensing will now expire!");
            throw createFailure;
        }
    }

    private Lease acquireLease() throws LeaseServerException, Licensing.ActivationException {
        // The mode is read from OfflineLeaseStore on every call, so a change made by recoverLease
        // takes effect on the next acquisition.
        if (isOfflineMode()) {
            return acquireOfflineLease();
        }
        return acquireOnlineLease();
    }

    private static boolean isOfflineMode() {
        return OfflineLeaseStore.isKeepOffline();
    }

    @Nonnull
    private Lease migrate(Lease input) {
        return this.migrator.migrate(input);
    }

    @Nonnull
    private Lease acquireOfflineLease() throws LeaseServerException, Licensing.ActivationException {
        Lease lease = migrate(this.client.acquireOfflineLease(offlineLeaseDays(), true));
        log.info("Offline lease successfully acquired. Lease: {}", lease);
        return lease;
    }

    private static int offlineLeaseDays() {
        // The configured duration is clamped to 1..15 days with a default of 7: for example 30
        // becomes 15, 0 or -3 becomes 1, and 10 stays 10.
        int configuredDays = RebelConf.getInteger("rebel.ide.offline_lease_duration", 7);
        int min = Math.min(configuredDays, 15);
        return Math.max(min, 1);
    }

    @Nonnull
    private Lease acquireOnlineLease() throws LeaseServerException, Licensing.ActivationException {
        Lease lease = migrate(this.client.createOnlineLease());
        log.info("Online lease successfully acquired. Lease: {}", lease);
        return lease;
    }

    @Nullable
    private static Lease findLocalOfflineLease() {
        // Only a loaded lease that passes isValid is used; an invalid stored lease is deleted from
        // storage, and null tells the caller to go to the server.
        Lease fromConf = Lease.loadOffline();
        if (fromConf != null) {
            if (!fromConf.isValid()) {
                OfflineLeaseStore.deleteOfflineLease();
            } else {
                log.infoEcho("Found offline lease from local storage.. executing JRebel with offline licensing.");
                log.info("Lease : {}", fromConf);
                return fromConf;
            }
        } else {
            log.trace("No offline lease found from local storage");
        }
        return null;
    }

    /**
     * Holds the chain state for renewLease: the current lease and whether some step has already
     * produced a result. Fields are final; a resolving step creates a new holder.
     */
    static final class LeaseHolder {
        private final Lease lease;
        private final boolean resolved;

        private static LeaseHolder resolved(@Nonnull Lease lease) {
            return new LeaseHolder(lease, true);
        }

        private static LeaseHolder unresolved(@Nullable Lease lease) {
            return new LeaseHolder(lease, false);
        }

        private LeaseHolder(Lease lease, boolean resolved) {
            this.lease = lease;
            this.resolved = resolved;
        }

        private boolean isResolved() {
            return this.resolved;
        }

        @Nullable
        private Lease getLease() {
            return this.lease;
        }

        /**
         * Once resolved, later steps are skipped and their apply is never called. Otherwise the
         * held lease goes to the step; a null answer keeps the same holder, so the next step sees
         * the original lease again, e.g. a failed refresh passes the old lease on unchanged.
         */
        private LeaseHolder applyStep(LeaseStep step) throws LeaseServerException, Licensing.ActivationException {
            if (this.resolved) {
                return this;
            }
            Lease intermediate = step.apply(this.lease);
            if (intermediate == null) {
                return this;
            }
            return resolved(intermediate);
        }
    }
}
