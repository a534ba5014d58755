package org.zeroturnaround.javarebel.reporting.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NopMetricsStatistics implements MetricsStatistics {

  /**
   * Shared by every getDailyStatistics call; being unmodifiable, any attempt by a caller to add to
   * it throws UnsupportedOperationException.
   */
  private List<Daily> empty = Collections.unmodifiableList(new ArrayList<Daily>());
  
  @Override
  public float getRedeployLengthInSeconds() {
    return 0;
  }

  @Override
  public int getRedeployCountLast30Days() {
    return 0;
  }

  @Override
  public int getRedeployCountLast365Days() {
    return 0;
  }

  @Override
  public void writeStartup(boolean register) {}

  @Override
  public long getLastRedeployTime() {
    return 0;
  }

  @Override
  public int getHistoryLengthInDays() {
    return 0;
  }

  @Override
  public long getFirstSavedRedeploy() {
    return 0;
  }

  @Override
  public int getTurnaroundTime() {
    return 0;
  }

  /**
   * The timeSinceUtc bound is ignored, so the count is zero for any time.
   */
  @Override
  public long getTotalRedeployCount(long timeSinceUtc) {
    return 0;
  }

  @Override
  public long getRedeployCountThisHeartbeatInterval() {
    return 0;
  }

  @Override
  public void writeHeartbeat() {}

  @Override
  public void writeReload(String[] classes, boolean antBuild) {}

  @Override
  public void updateAppInfo() {}

  @Override
  public void clearUsedContainers() {}

  @Override
  public String[][] getUsedContainers() {
    // A new zero-length array is built on each call, so callers can loop over it without a null
    // check.
    return new String[0][];
  }

  @Override
  public long getTimeToReadRedeployStats() {
    return 0;
  }

  @Override
  public List<Daily> getDailyStatistics(String idePostfix, long timeSinceUtc) {
    return empty;
  }

  /**
   * Registers no listeners, so no statistics events are ever observed.
   */
  @Override
  public void initStatsListeners() {
    
  }
}
