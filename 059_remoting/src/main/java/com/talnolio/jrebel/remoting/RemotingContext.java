package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;

/**
 * What the remoting modules of one IDE share: the metrics of their synchronizations.
 */
public class RemotingContext {

  private final RemotingMetrics metrics = new RemotingMetrics(this);

  public RemotingMetrics getMetrics() {
    return metrics;
  }
}
