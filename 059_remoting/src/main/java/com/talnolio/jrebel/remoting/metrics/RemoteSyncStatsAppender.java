/*
 * Records a remote sync by submitting writeRemoteSync to the shared executor, so saveSync never
 * waits for the write; the MetricsStatistics instance is fetched when saveSync runs.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.util.concurrent.ScheduledExecutorService;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class RemoteSyncStatsAppender {

  public void saveSync() {
    ScheduledExecutorService executor = SharedScheduler.getExecutor();
    MetricsStatistics instance = MetricsStatisticsProvider.getInstance();
    executor.execute(instance::writeRemoteSync);
  }

}
