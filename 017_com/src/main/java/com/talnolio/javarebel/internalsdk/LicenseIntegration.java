package com.talnolio.javarebel.internalsdk;

public interface LicenseIntegration {
  int turnaroundTime();
  long getFirstSavedRedeploy();
  long getTotalRedeployCount();
  long getRedeployCountThisHeartbeatInterval();
  void writeHeartbeat();
  void logReporting(String msg);
  boolean useNativeProxy();
  boolean isShowDisabledPlugins();
  /**
   * In the shown implementation this does nothing unless reloading is enabled.
   */
  void notifyClassReloaded();
}
