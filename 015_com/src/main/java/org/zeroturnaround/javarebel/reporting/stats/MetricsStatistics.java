/*
 * Contract for the agent's metrics store, backed by a statistics repository. Writer methods record
 * startups, reloads of named classes, remote syncs, heartbeats and app info. Reader methods return
 * redeploy and remote-sync counts over the last 30 and 365 days, totals for a date given as a
 * long, the redeploy count for the current heartbeat interval, the used containers, and daily
 * summaries for a date range, optionally generated. The used-container list can also be cleared.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.List;

import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

/**
 * Statistics used by the agent.
 *
 */
public interface MetricsStatistics extends IMetricsStatistics {

    StatisticsRepository getStatisticsRepository();

    float getRedeployLengthInSeconds();

    int getRedeployCountLast30Days();

    int getRedeployCountLast365Days();
    
    int getRemoteSyncCountLast30Days();

    int getRemoteSyncCountLast365Days();

    void writeStartup();
    
    long getLastRedeployTime();
    
    int getHistoryLengthInDays();
    
    long getFirstSavedRedeploy();

    int getTurnaroundTime();

    long getTotalRedeployCount(long date);
    
    long getTotalRemoteSyncCount(long date);

    long getRedeployCountThisHeartbeatInterval();

    void writeHeartbeat();

    void writeReload(String[] classes);
    
    void writeRemoteSync();
    
    void updateAppInfo();

    void clearUsedContainers();
    
    UsedContainer[] getUsedContainers();
    
    long getTimeToReadRedeployStats();
    
    String getCloudPlatform();
    
    List<MetricsStatistics$Daily> getDailyStatistics(LocalDate fromDate, LocalDate toDate, boolean shouldGenerate);
    
    List<MetricsStatistics$Daily> getDailyStatistics(LocalDate fromDate, LocalDate toDate);

    void initStatsListeners();
}
