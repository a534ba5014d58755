package com.talnolio.javarebel;

/**
 * Shutdown hook that clears the owning integration's registrations and destroys its active
 * monitor when the JVM exits.
 */
class ResourceCleanupThread extends Thread {

  final SDKResourceIntegrationImpl owner;

  ResourceCleanupThread(SDKResourceIntegrationImpl owner, String name) {
    super(name);
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.reset();
  }

}
