/*
 * Appends each feature-stats event to the owning RedeployThread's pendingStats list while holding
 * that list's monitor, serializing adds with other holders.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.FeatureStats;
import org.zeroturnaround.javarebel.FeatureStatsListener;

class FeatureStatsCollector implements FeatureStatsListener {
  
  final RedeployThread owner;
  
  FeatureStatsCollector(RedeployThread owner) {
    this.owner = owner;
  }
  
  public void onFeatureStatEvent(FeatureStats stats) {
    synchronized (owner.pendingStats) {
      owner.pendingStats.add(stats);
    }
  }
}
