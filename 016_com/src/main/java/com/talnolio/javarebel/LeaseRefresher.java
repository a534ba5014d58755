/*
 * Wraps a LeaseUpdater as a LeaseStep that renews the given lease through refreshWithClient. A
 * null input or a failed server call yields null, so a step chain moves on.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;

final class LeaseRefresher implements LeaseUpdater.LeaseStep {
    private final LeaseUpdater recoverer;

    private LeaseRefresher(LeaseUpdater recoverer) {
        this.recoverer = recoverer;
    }

    @Override
    public final Lease apply(Lease input) throws LeaseServerException, Licensing.ActivationException {
        return this.recoverer.refreshWithClient(input);
    }

    public static LeaseUpdater.LeaseStep create(LeaseUpdater recoverer) {
        return new LeaseRefresher(recoverer);
    }
}
