/*
 * Stands in for a metrics statistics store that records nothing: every counter, time and length
 * query answers zero, every write or update call returns without effect, and collection queries
 * return empty results, so callers can use it without null checks.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NopMetricsStatistics implements MetricsStatistics{
    private List empty;

    public NopMetricsStatistics() {
        // Built once and shared by every getDailyStatistics call; being unmodifiable, a caller's
        // add throws UnsupportedOperationException instead of leaking data to later callers.
        empty = Collections.unmodifiableList(new ArrayList());
    }

    public float getRedeployLengthInSeconds() {
        return 0f;
    }

    public int getRedeployCountLast30Days() {
        return 0;
    }

    public int getRedeployCountLast365Days() {
        return 0;
    }

    public void writeStartup(boolean isLegacy) { }

    public long getLastRedeployTime() {
        return 0;
    }

    public int getHistoryLengthInDays() {
        return 0;
    }

    public long getFirstSavedRedeploy() {
        return 0;
    }

    public int getTurnaroundTime() {
        return 0;
    }

    public long getTotalRedeployCount(long timestamp) {
        return 0;
    }

    public long getRedeployCountThisHeartbeatInterval() {
        return 0;
    }

    public void writeHeartbeat() { }

    public void writeReload(String[] touchedClasses, boolean isLegacy) { }

    public void writeRemoteSync() { }

    public void updateAppInfo() { }

    public void clearUsedContainers() { }

    /**
     * Allocates a fresh zero-length array on each call.
     */
    public String[][] getUsedContainers() {
        return new String[][]{};
    }

    public long getTimeToReadRedeployStats() {
        return 0;
    }

    /**
     * Ignores both arguments and hands back the shared empty list.
     */
    public List getDailyStatistics(String field, long timestamp) {
        return empty;
    }

    public void initStatsListeners() { }

    public int getRemoteSyncCountLast30Days() {
        return 0;
    }

    public int getRemoteSyncCountLast365Days() {
        return 0;
    }

    public long getTotalRemoteSyncCount(long timestamp) {
        return 0;
    }
}
