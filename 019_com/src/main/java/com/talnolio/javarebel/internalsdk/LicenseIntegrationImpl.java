/*
 * Adapts license and usage reporting onto static helpers: redeploy counts and heartbeats come from
 * RedeployStats, timing from RebelEnvironment, report text goes to ReportLog, and yes/no answers
 * come from properties and log settings.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.RebelProperties;
import com.talnolio.javarebel.RebelEnvironment;
import com.talnolio.javarebel.AgentConfiguration;
import com.talnolio.javarebel.ReloadNotifier;
import com.talnolio.javarebel.LogSettings;
import com.talnolio.javarebel.ReportLog;
import com.talnolio.javarebel.RedeployStats;

public class LicenseIntegrationImpl implements LicenseIntegration {
  static {
    // Calling a static method of RebelEnvironment makes that class initialize when this one does,
    // before any method here runs.
    RebelEnvironment.noOp();
  }

  public void writeHeartbeat() {
    RedeployStats.writeHeartbeat();
  }

  public long getFirstSavedRedeploy() {
    return RedeployStats.getFirstSavedRedeploy();
  }

  public long getTotalRedeployCount() {
    return RedeployStats.getTotalRedeployCount();
  }

  public int turnaroundTime() {
    return RebelEnvironment.getStatsTime();
  }

  public long getRedeployCountThisHeartbeatInterval() {
    return RedeployStats.getRedeployCountThisHeartbeatInterval();
  }

  public void logReporting(String text) {
    ReportLog.log(text);
  }

  public boolean useNativeProxy() {
    return RebelProperties.isTrueProperty("rebel.http.native_proxy_auth");
  }

  public boolean isShowDisabledPlugins() {
    return LogSettings.isShowPlugins();
  }

  public void notifyClassReloaded() {
    // Reload notifications go out only while the agent configuration reports itself enabled;
    // otherwise the call does nothing.
    if (AgentConfiguration.getInstance().isEnabled()) ReloadNotifier.getInstance().notifyReload();
  }
}
