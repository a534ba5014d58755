/*
 * Plugs LeaseManager into LeaseCreator, so each lease the server returns passes through
 * migrateToZtlm before LeaseCreator hands it out.
 */
package com.talnolio.javarebel;

final class LeaseCallback implements LeaseCreator.LeaseTransformer {
  private LeaseManager manager;

  LeaseCallback(LeaseManager manager) {
    this.manager = manager;
  }

  @Override
  public final EnterpriseLicenseData transform(EnterpriseLicenseData enterpriseLicenseData) {
    return manager.migrateToZtlm(enterpriseLicenseData);
  }
}
