package com.talnolio.javarebel;

import com.talnolio.liverebel.common.remote.RemoteConnectionException;

/**
 * Sends a heartbeat to the daemon every interval milliseconds until it is interrupted.
 */
final class DaemonHeartbeatThread extends Thread {

  private final long interval;

  DaemonHeartbeatThread(String name, long interval) {
    super(name);
    this.interval = interval;
  }

  public void run() {
    while (!isInterrupted()) {
      try {
        Thread.sleep(interval);
      } catch (InterruptedException e) {
        return;
      }
      try {
        DaemonClient.getDaemon().start();
      } catch (RemoteConnectionException e) {
        DaemonClient.getLog().log(e.getMessage());
      } catch (Exception e) {
        DaemonClient.getLog().error(e);
      }
    }
  }
}
