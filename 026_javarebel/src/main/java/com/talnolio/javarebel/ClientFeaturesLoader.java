/*
 * Runnable that the lease manager queues on its executor so that LeaseManager.loadFeatures runs
 * for one given client on the background thread.
 */
package com.talnolio.javarebel;

final class ClientFeaturesLoader implements Runnable {

  private LeaseManager manager;
  private LeaseClient client;

  ClientFeaturesLoader(LeaseManager manager, LeaseClient client) {
    this.manager = manager;
    this.client = client;
  }

  @Override
  public final void run() {
    manager.loadFeatures(client);
  }
}
