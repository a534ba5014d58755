package com.talnolio.javarebel;

/**
 * Migrate leases to a ZTLM cluster if that is possible.
 * @see LeaseManager#migrateToZtlm(OfflineLease)
 */
final class MigrationCallback implements LeaseRenewer.Migrator {

  private LeaseManager manager;
  MigrationCallback(LeaseManager manager) {
    this.manager = manager;
  }

  @Override
  public OfflineLease migrate(OfflineLease lease) {
    return manager.migrateToZtlm(lease);
  }

}
