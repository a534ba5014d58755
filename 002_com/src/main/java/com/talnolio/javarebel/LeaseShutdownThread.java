/*
 * Shutdown-hook thread that shuts the given lease manager down when the JVM exits.
 */
package com.talnolio.javarebel;

class LeaseShutdownThread extends Thread {

  final LeaseManager leaseManager;

  LeaseShutdownThread(LeaseManager leaseManager, String name) {
    super(name);
    this.leaseManager = leaseManager;
  }

  @Override
  public void run() {
    leaseManager.shutdown();
  }

}
