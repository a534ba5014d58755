/*
 * Hands out one shared statistics object. It is built from the metadata directory on first use,
 * and rebuilt whenever its repository reports unloaded changes. getInstance is synchronized, and
 * close drops the instance so that the next call builds a new one.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.MetadataDirectory;

import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;

public class MetricsStatisticsProvider {
    private static RepositoryMetricsStatistics statistics;

    public static synchronized MetricsStatistics getInstance() {
        if (statistics == null || statistics.getStatisticsRepository().hasUnLoadedChanges()) {
            statistics = new RepositoryMetricsStatistics(MetadataDirectory.getMetadataDir());
        }
        return statistics;
    }

    public static void close() {
        statistics = null;
    }
}
