/*
 * Hands out one shared statistics instance and rebuilds it from the metadata directory when none
 * exists or its repository reports unloaded changes; close drops it so the next call rebuilds it.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.MetadataDirectory;

import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;

public class MetricsStatisticsProvider {

  // singleton
  private static RepositoryMetricsStatistics statistics;

  public synchronized static MetricsStatistics getInstance() {
    if (statistics == null || statistics.getStatisticsRepository().hasUnLoadedChanges()) {
      statistics = new RepositoryMetricsStatistics(MetadataDirectory.getMetadataDir());
    }
    return statistics;
  }

  public static void close() {
    statistics = null;
  }
}
