package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.LicenseReporter;
import com.talnolio.javarebel.PluginDisplay;
import com.talnolio.javarebel.RebelConfig;
import com.talnolio.javarebel.RebelProductInfo;
import com.talnolio.javarebel.RedeployStatistics;
import com.talnolio.javarebel.ReloadStatus;
import com.talnolio.javarebel.ClassReloadNotifier;

/**
 * License related integration.
 */
public class LicenseIntegrationImpl implements LicenseIntegration {

  static {
    // Runs once, at class initialization, so product info is set up before any method here,
    // including turnaroundTime, can be called.
    RebelProductInfo.initialize();
  }

  public void writeHeartbeat() {
    RedeployStatistics.writeHeartbeat();
  }

  public long getFirstSavedRedeploy() {
    return RedeployStatistics.firstSavedRedeploy();
  }

  public long getTotalRedeployCount() {
    return RedeployStatistics.totalRedeployCount();
  }

  public int turnaroundTime() {
    return RebelProductInfo.turnaroundTime();
  }

  public long getRedeployCountThisHeartbeatInterval() {
    return RedeployStatistics.redeployCountThisHeartbeatInterval();
  }

  public void logReporting(String msg) {
    LicenseReporter.report(msg);
  }

  public boolean useNativeProxy() {
    return RebelConfig.isPropertyEnabled("rebel.http.native_proxy_auth");
  }

  public boolean isShowDisabledPlugins() {
    return PluginDisplay.isShowDisabledPlugins();
  }

  public void notifyClassReloaded() {
    // Listeners hear of a reload only while reload status is active; otherwise the call is
    // dropped.
    if (ReloadStatus.instance().isActive()) {
      ClassReloadNotifier.instance().notifyReloaded();
    }
  }

}
