/*
 * Declares queries over recorded redeploy metrics: counts over 30-day, 365-day and all-time
 * windows, timing figures, a table of used containers, and per-day statistics selected by a date
 * string.
 */
package org.zeroturnaround.javarebel;

import java.util.List;

public interface MetricsStatistics {

  public float redeployLengthInSeconds();

  public int redeployCountLast30Days();

  public int redeployCountLast365Days();

  public long getLastRedeployTime();

  public int historyLengthInDays();

  public long getFirstSavedRedeploy();

  public int turnaroundTime();

  public long getTotalRedeployCount();

  public long getRedeployCountThisHeartbeatInterval();

  public String[][] getUsedContainers();

  public List getDailyStatistics(String date);
}
