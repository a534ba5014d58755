/*
 * Wraps a LeaseUpdater as a LeaseStep that asks it to recover by requesting a brand-new lease,
 * logged as attempt 1. A null result leaves a step chain unresolved so the next step runs.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;

final class LeaseRecoverer implements LeaseUpdater.LeaseStep {
    private final LeaseUpdater recoverer;

    private LeaseRecoverer(LeaseUpdater recoverer) {
        this.recoverer = recoverer;
    }

    @Override
    public final Lease apply(Lease input) throws LeaseServerException, Licensing.ActivationException {
        return this.recoverer.recoverLease(input, 1);
    }

    public static LeaseUpdater.LeaseStep create(LeaseUpdater recoverer) {
        return new LeaseRecoverer(recoverer);
    }
}
