/*
 * Contract for the metrics store. Its write methods record startups, reloads, heartbeats and
 * remote syncs. Its getters report redeploy and remote-sync counts over 30- and 365-day windows,
 * turnaround figures, used containers and per-day records.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.List;

public interface MetricsStatistics {

  public long getLastRedeployTime();

  public void updateAppInfo();

  public int getTurnaroundTime();

  public int getHistoryLengthInDays();

  public long getFirstSavedRedeploy();

  public int getRedeployCountLast30Days();

  public int getRedeployCountLast365Days();

  public int getRemoteSyncCountLast30Days();

  public int getRemoteSyncCountLast365Days();

  public float getRedeployLengthInSeconds();

  /**
   * Takes the counting period as an argument, unlike the fixed 30- and 365-day counters above.
   */
  public long getTotalRedeployCount(long period);

  public long getTotalRemoteSyncCount(long period);

  public long getTimeToReadRedeployStats();

  void clearUsedContainers();

  void writeStartup(boolean isIdeRequest);

  /**
   *
   * @param reloadLine may be null
   */
  void writeReload(String[] reloadLine, boolean registerAsEventIfEmpty);

  void writeHeartbeat();
  long getRedeployCountThisHeartbeatInterval();

  void writeRemoteSync();

  public String[][] getUsedContainers();

  void initStatsListeners();

  List getDailyStatistics(String startDate, long timePeriod);
}
