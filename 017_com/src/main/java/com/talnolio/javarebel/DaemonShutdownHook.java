/*
 * Shutdown hook that disables daemon calls first, so late requests return early, then flushes and
 * releases the client.
 */
package com.talnolio.javarebel;

final class DaemonShutdownHook extends Thread {

  private final ServerApiClient daemon;
  
  DaemonShutdownHook(ServerApiClient daemon) {
    this.daemon = daemon;
  }

  public void run() {
    DaemonClient.setDaemonDisabled(true);
    DaemonClient.notifyShutdown();
    daemon.release();
  }
  
}
