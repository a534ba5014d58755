package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ConfigProperties;
import com.talnolio.javarebel.LogSettings;
import com.talnolio.javarebel.RedeployStats;
import com.talnolio.javarebel.ReloadStatus;
import com.talnolio.javarebel.ClassReloadNotifier;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * License related integration.
 */
public class LicenseIntegrationImpl implements LicenseIntegration {

  static {
    // Runs once, at class initialization, so the settings are read before any method here,
    // including turnaroundTime, can be called.
    ConfigProperties.getSettings();
  }

  public void writeHeartbeat() {
    RedeployStats.writeHeartbeat();
  }

  public long getFirstSavedRedeploy() {
    return RedeployStats.getFirstTimestamp();
  }

  public long getTotalRedeployCount() {
    return RedeployStats.getTotalReloads();
  }

  public int turnaroundTime() {
    return ConfigProperties.getStatsTime();
  }

  public long getRedeployCountThisHeartbeatInterval() {
    return RedeployStats.getReloadsSinceHeartbeat();
  }

  public void logReporting(String msg) {
    LoggerFactory.getLogger("License").info(msg);
  }

  public boolean useNativeProxy() {
    return ConfigProperties.getBoolean("rebel.http.native_proxy_auth", false);
  }

  public boolean isShowDisabledPlugins() {
    return LogSettings.isShowPlugins();
  }

  public void notifyClassReloaded() {
    // Listeners hear of a reload only while reload status is active; otherwise the call is
    // dropped.
    if (ReloadStatus.instance().isActive()) {
      ClassReloadNotifier.instance().notifyReloaded();
    }
  }

}
