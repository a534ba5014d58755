package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ConfigProperties;
import com.talnolio.javarebel.LogSettings;
import com.talnolio.javarebel.RedeployStats;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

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
    // Redeploy statistics observers hear of a reload only while reloading is enabled; otherwise
    // the call is dropped.
    if (ReloaderFactory.getInstance().isReloadEnabled()) {
      StatisticsCollectorFactory.getInstance().notifyRedeployStatisticsObservers();
    }
  }

}
