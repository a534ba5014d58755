/*
 * Keeps lazily created, process-wide instances of the metrics statistics and of the repository
 * over stats.bin in the preferred metadata directory. Both getters are synchronized on the class
 * and rebuild their object when the current repository reports changes it has not loaded. Creating
 * the statistics first makes sure the repository exists, which migrates a legacy javarebel.stats
 * file when stats.bin is absent. Any exception during creation yields a no-op statistics object,
 * which is then cached like a real one.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.MigrationHelper;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;

public class MetricsStatisticsProvider {

  private static final Logger log = LoggerFactory.getLogger(MetricsStatisticsProvider.class);

  private static MetricsStatistics statistics;
  private static StatisticsRepositoryImpl statisticsRepository;

  public static synchronized MetricsStatistics getInstance(){
    // A repository with unloaded changes forces a rebuild even when statistics already exist. A
    // null repository never counts as stale.
    if(statistics == null || notUp2Date(statisticsRepository)){
      statistics = createMetricsStatistics();
    }
    return statistics;
  }

  public static synchronized StatisticsRepository getStatisticsRepository(){
    if(statisticsRepository == null || notUp2Date(statisticsRepository)){
      statisticsRepository = createRepo();
    }
    return statisticsRepository;
  }

  /**
   * Returns false for null, so a missing repository is handled by each caller's own null check.
   */
  private static boolean notUp2Date(StatisticsRepositoryImpl repo){
    return repo != null && repo.hasUnLoadedChanges();
  }

  private static MetricsStatistics createMetricsStatistics(){
    try {
      File metadata = RebelFileLayout.getPreferredMetaDataDir();
      getStatisticsRepository();
      // The statistics keep their own repository over the same stats.bin (after the migration
      // above); commits merge with what is on disk.
      return new RepositoryMetricsStatistics(metadata);
    } catch (Exception e){
      // The no-op instance stays in use until the repository next reports unloaded changes.
      log.warn("Metrics creation failed", e);
      return new NopMetricsStatistics();
    }
  }

  private static StatisticsRepositoryImpl createRepo(){
    StatisticsRepositoryImpl repo = new StatisticsRepositoryImpl(getStatsFile());
    migrateStats(repo);
    return repo;
  }

  /**
   * Migrates only when stats.bin does not exist yet and javarebel.stats does. In any other case
   * the repository is left as constructed.
   */
  private static void migrateStats(StatisticsRepository repo){
    File statisticsFile = getStatsFile();
    if(statisticsFile.exists()){
      return;
    }

    File metadata = RebelFileLayout.getPreferredMetaDataDir();
    File oldStatistics = new File(metadata, "javarebel.stats");
    if (!oldStatistics.exists()) {
      return;
    }

    MigrationHelper migrationHelper = new MigrationHelper(repo, metadata);
    migrationHelper.migrate();
  }

  private static File getStatsFile() {
    return new File(RebelFileLayout.getPreferredMetaDataDir(), "stats.bin");
  }
}
