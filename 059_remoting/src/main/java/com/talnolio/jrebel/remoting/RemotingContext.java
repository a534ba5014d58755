package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;
import com.talnolio.jrebel.remoting.metrics.SyncCounter;

/**
 * What the remoting modules of one IDE share: the metrics of their synchronizations and the
 * configured remote servers.
 */
public class RemotingContext {

  private final RemotingMetrics metrics = new RemotingMetrics(this);
  private final SyncCounter syncCounter = new SyncCounter();

  public RemotingMetrics getMetrics() {
    return metrics;
  }

  public SyncCounter getSyncCounter() {
    return syncCounter;
  }

  public RemoteServerConfigurations getConfigurations() {
    return RemoteServerConfigurations.getInstance();
  }
}
