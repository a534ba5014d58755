/*
 * Runnable handed to the lease manager's executor so a client's feature list is loaded off the
 * caller's thread.
 */
package com.talnolio.javarebel;

class FeatureLoadTask implements Runnable {

  final LicenseServerClient client;
  final LeaseManager manager;

  FeatureLoadTask(LeaseManager manager, LicenseServerClient client) {
    this.manager = manager;
    this.client = client;
  }

  @Override
  public void run() {
    manager.loadClientFeatures(client);
  }

}
