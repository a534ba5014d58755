/*
 * Implements the metrics statistics contract as a no-op: write and lifecycle calls do nothing,
 * counts and times return 0, and the repository and cloud-platform lookups return null. Callers
 * get a neutral object instead of special-casing disabled statistics, but must handle those null
 * results. Both daily-statistics queries return one shared, unmodifiable empty list.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class NopMetricsStatistics implements MetricsStatistics {
	
	/**
	 * Shared by every getDailyStatistics call; because it is unmodifiable, a caller that tries to
	 * add to it gets UnsupportedOperationException instead of altering later results.
	 */
	private final List<MetricsStatistics.Daily> empty = Collections.unmodifiableList(new ArrayList<MetricsStatistics.Daily>());
	
	@Override
	public void writeStartup() {
		
	}

	@Override
	public StatisticsRepository getStatisticsRepository() {
		// Returns null, so callers must check before using the repository.
		return null;
	}

	@Override
	public void writeHeartbeat() {
		
	}

	@Override
	public long getTotalRedeployCount(long timeToCountFrom) {
		return 0;
	}
	
	@Override
	public long getLastRedeployTime() {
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
	public long getFirstSavedRedeploy() {
		return 0;
	}

	@Override
	public int getTurnaroundTime() {
		return 0;
	}
	
	@Override
	public float getRedeployLengthInSeconds() {
		return 0;
	}
	
	@Override
	public long getTimeToReadRedeployStats() {
		return 0;
	}

	@Override
	public int getHistoryLengthInDays() {
		return 0;
	}
	
	@Override
	public void writeReload(String[] changedClasses) {
	}

	@Override
	public List<MetricsStatistics.Daily> getDailyStatistics(LocalDate start, LocalDate end) {
		// Delegates with showThisWeek false, so both overloads return the same empty list.
		return getDailyStatistics(start, end, false);
	}

	@Override
	public long getRedeployCountThisHeartbeatInterval() {
		return 0;
	}

	@Override
	public List<MetricsStatistics.Daily> getDailyStatistics(LocalDate start, LocalDate end,
			boolean showThisWeek) {
		return empty;
	}

	@Override
	public void initStatsListeners() {
	}

	@Override
	public void writeRemoteSync() {
		
	}
	
	@Override
	public int getRemoteSyncCountLast30Days() {
		return 0;
	}
	
	@Override
	public int getRemoteSyncCountLast365Days() {
		return 0;
	}
	
	@Override
	public long getTotalRemoteSyncCount(long timeToCountFrom) {
		return 0;
	}

	@Override
	public void updateAppInfo() {

	}

	@Override
	public void clearUsedContainers() {

	}

	@Override
	public UsedContainer[] getUsedContainers() {
		// A new zero-length array on each call, so callers get an empty array rather than null.
		return new UsedContainer[]{};
	}
    
    @Override
    public String getCloudPlatform() {
        return null;
    }
}
