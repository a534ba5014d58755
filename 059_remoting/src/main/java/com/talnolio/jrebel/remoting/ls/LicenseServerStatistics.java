/*
 * Runs the redeploy statistics observers as a task on the shared scheduler's executor, but only
 * when the last licensing status reports a server license. Otherwise it logs at trace level and
 * returns, and in both cases the caller never waits for the observers.
 */
package com.talnolio.jrebel.remoting.ls;

import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class LicenseServerStatistics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseServerStatistics.class);

  public void scheduleRemoteReloadEvent() {
    if (!Watcher.getLastLicensingStatus().hasServerLicense()) {
      log.trace("Sending remote server sync event to License Server skipped due to missing License Server info");
      return;
    }
    SharedScheduler.getExecutor().execute(this::notifyRedeployStatistics);
  }

  void notifyRedeployStatistics() {
    StatisticsCollectorFactory.getInstance().notifyRedeployStatisticsObservers();
  }
}
