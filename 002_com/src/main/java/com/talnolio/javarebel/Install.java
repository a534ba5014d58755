/*
 * Command-line entry point: a print-stats command exits at once; otherwise logging, statistics and
 * the metadata-backed preferences are set up before licensing commands are tried, exiting with
 * their code if one ran.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class Install {
  
  public static void main(String[] args) throws Throwable {
    // Checked before any initialization, so printing stats skips the metadata check and logging
    // setup.
    if (new PrintStatsCommand().handlePrintStats(args)) {
      System.exit(0);
      return;
    }
    
    initializeRuntime();
    
    initializePreferences();
    
    LicensingCommands licensing = new LicensingCommands(new SDKLicensingImpl());
    // When no licensing command runs, main returns normally without calling System.exit.
    if (licensing.runCommand(args)) {
      System.exit(licensing.getExitCode());
      return;
    }
  }
  
  private static void initializeRuntime() {
    PluginConfig.checkMetadataWritable();
    // Initialize logging.
    Logger2.startLogging();
    MetricsStatistics statistics = MetricsStatisticsFactory.getStatistics();
    StatisticsReporter reporter = new StatisticsReporter(statistics);
    Banner.setNotices(reporter);
  }
  
  private static void initializePreferences() {
    // Prepare the default preferences factory
    File metadataFile = PluginConfig.getMetadataFile();
    PreferencesFactory.getInstance(metadataFile);
    InstallationGuid.getGuid();
  }
}
