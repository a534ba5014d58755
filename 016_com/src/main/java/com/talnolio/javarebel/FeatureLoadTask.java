/*
 * Runnable that calls the lease manager's loadFeatures for one client, so fetching that client's
 * features happens on the manager's executor thread.
 */
package com.talnolio.javarebel;

final class FeatureLoadTask implements Runnable {
  private LicenseServerClient client;
  private LeaseManager leaseManager;

  FeatureLoadTask(LeaseManager leaseManager, LicenseServerClient client) {
    this.leaseManager = leaseManager;
    this.client = client;
  }

  @Override
  public void run() {
    leaseManager.loadFeatures(client);
  }
}
