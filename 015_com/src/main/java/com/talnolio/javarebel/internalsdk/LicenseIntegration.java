/*
 * Declares the calls for sharing redeploy counts, turnaround time, heartbeats, reporting logs and
 * two boolean settings.
 */
package com.talnolio.javarebel.internalsdk;

public interface LicenseIntegration {
  public int turnaroundTime();

  public long getFirstSavedRedeploy();

  public long getTotalRedeployCount();

  public long getRedeployCountThisHeartbeatInterval();

  public void writeHeartbeat();

  public void logReporting(String levelAndMessage);

  public boolean useNativeProxy();

  public boolean isShowDisabledPlugins();
}
