/*
 * Shutdown task for an AbstractRemoteClient: marks the client closed, stops its poller, then sends
 * a GET to /commandcenter/close with the agent id. RemoteConnectionException from that request is
 * ignored, and any other failure of it is logged.
 */
package com.talnolio.liverebel.common.remote;

class ConnectionCloser implements Runnable {

  private final LongPoller pollingTask;
  private final AbstractRemoteClient client;

  ConnectionCloser(AbstractRemoteClient client, LongPoller pollingTask) {
    this.client = client;
    this.pollingTask = pollingTask;
  }

  public void run() {
    AbstractRemoteClient.LOG.info("Closing remote connection...");
    client.disconnect();
    pollingTask.stop();
    try {
      CommandCenter.connection.get("/commandcenter/close?id=" + client.getAgentId());
    }
    catch (RemoteConnectionException e) {
      // connection failures on close are ignored
    } catch (Throwable t) {
      AbstractRemoteClient.LOG.error("Failed to close:", t);
    }
    AbstractRemoteClient.LOG.info("Remote connection closed");
  }
}
