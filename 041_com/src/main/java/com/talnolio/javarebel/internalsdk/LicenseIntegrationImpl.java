/*
 * Bridges the license integration to internal statistics and settings. Redeploy counts and
 * heartbeat writes go to RedeployStats, turnaround time comes from TurnaroundInfo, and the native
 * proxy flag is read from the rebel.http.native_proxy_auth setting. TurnaroundInfo.init runs once,
 * at class initialization, before any method here can run.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.TurnaroundInfo;
import com.talnolio.javarebel.Settings;
import com.talnolio.javarebel.ReloadTracker;
import com.talnolio.javarebel.HeartbeatReporter;
import com.talnolio.javarebel.PluginDisplay;
import com.talnolio.javarebel.LogReporting;
import com.talnolio.javarebel.RedeployStats;

public class LicenseIntegrationImpl implements LicenseIntegration {
  static {
    TurnaroundInfo.init();    
  }

  @Override
  public void writeHeartbeat() {
    RedeployStats.writeHeartbeat();
  }

  @Override
  public long getFirstSavedRedeploy() {
    return RedeployStats.getFirstSavedRedeploy();
  }

  @Override
  public long getTotalRedeployCount() {
    return RedeployStats.getTotalRedeployCount();
  }

  @Override
  public int turnaroundTime() {
    return TurnaroundInfo.getTurnaroundTime();
  }

  @Override
  public long getRedeployCountThisHeartbeatInterval() {
    return RedeployStats.getRedeployCountThisHeartbeatInterval();
  }

  @Override
  public void logReporting(String message) {
    LogReporting.log(message);
  }

  @Override
  public boolean useNativeProxy() {
    return Settings.getBoolean("rebel.http.native_proxy_auth");
  }

  @Override
  public boolean isShowDisabledPlugins() {
    return PluginDisplay.isShowDisabled();
  }

  @Override
  public void notifyClassReloaded() {
    // The heartbeat reporter is told about a reload only while the reload tracker is active;
    // reloads at other times are not passed on.
    if (ReloadTracker.getInstance().isActive()) {
      HeartbeatReporter.getInstance().notifyReloaded();
    }
  }

  
}
