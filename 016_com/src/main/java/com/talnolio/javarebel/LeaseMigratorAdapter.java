/*
 * Adapts a LeaseManager to the LeaseMigrator interface by forwarding each lease to its
 * migrateToZtlm method and returning that result.
 */
package com.talnolio.javarebel;

final class LeaseMigratorAdapter implements LeaseUpdater.LeaseMigrator {
    private LeaseManager manager;

    LeaseMigratorAdapter(LeaseManager leaseManager) {
        this.manager = leaseManager;
    }

    @Override
    public final Lease migrate(Lease lease) {
        return this.manager.migrateToZtlm(lease);
    }
}
