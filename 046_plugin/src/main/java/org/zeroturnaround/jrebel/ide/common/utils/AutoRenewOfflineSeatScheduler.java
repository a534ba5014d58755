package org.zeroturnaround.jrebel.ide.common.utils;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Renews the offline seat of a license server licence every few hours while the license server
 * has set the IDE to keep it offline automatically (preference {@code ide.ls.autorenew-offline}).
 */
public class AutoRenewOfflineSeatScheduler {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(AutoRenewOfflineSeatScheduler.class);

  private static final AutoRenewOfflineSeatScheduler instance = new AutoRenewOfflineSeatScheduler();

  private static final long RENEW_PERIOD_HOURS = 6;

  public static AutoRenewOfflineSeatScheduler getInstance() {
    return instance;
  }

  public static boolean isLSAutorenewOffline() {
    return PreferencesWrapper.getInstance().getBooleanPref("ide.ls.autorenew-offline", false).getValue();
  }

  public void initialize() {
    SharedScheduler.getExecutor().scheduleWithFixedDelay(this::renew, RENEW_PERIOD_HOURS, RENEW_PERIOD_HOURS, TimeUnit.HOURS);
  }

  private void renew() {
    LicensingStatus status = Watcher.getLastLicensingStatus();
    if (!isLSAutorenewOffline() || status == null || !status.isValid() || !status.license.isOfflineLease()) {
      return;
    }
    try {
      JRebelLicensing.getInstance().goOfflineAuto((Integer) JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault());
    } catch (Exception e) {
      log.warn("Failed to renew offline seat from License Server.", e);
    }
  }
}
