/*
 * Feature-stats listener that queues each FeatureStats on its RedeployStats' pending list, holding
 * the list's monitor because the redeploy thread drains that list under the same lock.
 */
package com.talnolio.javarebel;

import java.util.List;

import org.zeroturnaround.javarebel.FeatureStats;
import org.zeroturnaround.javarebel.FeatureStatsListener;

class RedeployFeatureListener
implements FeatureStatsListener {
    final RedeployStats redeployThread;

    RedeployFeatureListener(RedeployStats redeployStats) {
        this.redeployThread = redeployStats;
    }

    public void onFeatureStatEvent(FeatureStats featureStats) {
        List list = RedeployStats.getPendingStats(this.redeployThread);
        synchronized (list) {
            RedeployStats.getPendingStats(this.redeployThread).add(featureStats);
        }
    }
}
