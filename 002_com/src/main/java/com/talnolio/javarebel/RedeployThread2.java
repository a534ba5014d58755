/*
 * Daemon thread that wakes every five seconds and, if its listener flagged a reload, writes a
 * reload record for the modules gathered since the last pass, notifies redeploy observers and
 * clears the flag; on every pass it also refreshes app info. The listener and this loop share
 * reloadPending and changedModules, and the set is copied and cleared inside one synchronized
 * block.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.HashSet;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class RedeployThread2
  extends Thread
{
  private static final Logger LOG = LoggerFactory.getLogger("Core-Stat");
  private static final long POLL_INTERVAL_MS = 5000L;
  volatile boolean reloadPending;
  final Collection<String> changedModules = new HashSet();
  
  private final MetricsStatistics metrics;
  
  public RedeployThread2(MetricsStatistics metrics)
  {
    super("rebel-redeploy-thread");
    setDaemon(true);
    this.metrics = metrics;
    // Registering in the constructor means reload events are recorded even before start() is
    // called.
    ReloaderFactory.getInstance().addClassReloadListener(new RedeployClassListener(this));
  }
  


  @Override
  public void run()
  {
    try
    {
      while (true)
      {
        Thread.sleep(POLL_INTERVAL_MS);
        if (reloadPending) {
          String[] modulesToWrite = null;
          // With no recorded modules, null is passed to writeReload rather than an empty array.
          if (!changedModules.isEmpty()) {
            synchronized (changedModules) {
              modulesToWrite = changedModules.toArray(new String[changedModules.size()]);
              changedModules.clear();
            }
          }
          metrics.writeReload(modulesToWrite);
          StatisticsCollectorFactory.getInstance().notifyRedeployStatisticsObservers();
          reloadPending = false;
        }
        metrics.updateAppInfo();
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before logging; an interrupt during sleep is the only way the
      // loop ends.
      Thread.currentThread().interrupt();
      LOG.error(e);
    }
  }
}
