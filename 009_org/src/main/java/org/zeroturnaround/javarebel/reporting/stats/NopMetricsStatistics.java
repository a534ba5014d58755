/*
 * Implements the statistics interface without recording anything, so callers keep working when
 * real metrics cannot be created. Counts, lengths and timestamps return 0, the write, update and
 * clear methods do nothing, and daily statistics come back as one shared empty list.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.reporting.LocalDate;

public class NopMetricsStatistics implements MetricsStatistics {

  /**
   * One unmodifiable empty list is shared by every daily-statistics call. A caller that tries to
   * add to it gets UnsupportedOperationException.
   */
  private final List<Daily> empty = Collections.unmodifiableList(new ArrayList<Daily>());

  public float getRedeployLengthInSeconds() {
    return 0;
  }

  public int getRedeployCountLast30Days() {
    return 0;
  }

  public int getRedeployCountLast365Days() {
    return 0;
  }

  public int getRemoteSyncCountLast30Days() {
    return 0;
  }

  public int getRemoteSyncCountLast365Days() {
    return 0;
  }

  public int getHistoryLengthInDays() {
    return 0;
  }

  public long getLastRedeployTime() {
    return 0;
  }

  public void writeStartup(boolean freeze) {
  }

  public void writeHeartbeat() {
  }

  public void writeReload(String[] containers, boolean freeze) {
  }
  @Override
  public void writeRemoteSync() {

  }

  public long getRedeployCountThisHeartbeatInterval() {
    return 0;
  }

  public void updateAppInfo() {
    // no op
  }

  public void clearUsedContainers() {
    // no op
  }

  /**
   * Returns a new zero-length array on each call.
   */
  public String[][] getUsedContainers() {
    return new String[0][];
  }

  public long getTimeToReadRedeployStats() {
    return 0;
  }

  public List<Daily> getDailyStatistics(LocalDate since, LocalDate until) {
    return empty;
  }

  @Override
  public void initStatsListeners() {

  }

  public long getFirstSavedRedeploy() {
    return 0;
  }

  @Override
  public long getTotalRemoteSyncCount(long beforeTimestamp) {
    return 0;
  }

  public int getTurnaroundTime() {
    return 0;
  }

  public long getTotalRedeployCount(long startTimestamp) {
    return 0;
  }
}
