/*
 * Runs the command-line entry point. Early arguments may end the process at once. Otherwise core
 * config, logging, statistics and preferences start, and the full argument parser may exit with
 * its code. If neither exits, a bootstrap run writes a report and exits.
 */
package com.talnolio.javarebel;

import java.lang.instrument.Instrumentation;

import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.reload.ReloadAgentSetup;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Initializes logging, statistics and preferences and handles the command line arguments.
 */
public class Install {

  public static void main(String[] args) throws Throwable {
    // A true result from the early handler ends the process with code 0 before any core setup.
    boolean exit = new EarlyArgs().handle(args);
    if (exit) System.exit(0);
    initCore();
    initPreferences();
    ArgParser parser = new ArgParser();
    if (parser.parse(args)) {
      System.exit(parser.getExitCode());
    }
    runBootstrap();
  }

  private static void runBootstrap() {
    if (Thread.class.getSuperclass().equals(VersionedObject.class)) {//skip the bootstrap when Thread's superclass has been replaced
      return;
    }
    Instrumentation instrumentation = ReloadAgentSetup.getInstrumentation();
    if (instrumentation == null) {
      return;
    }
    LogFlusher.flush();
    new ShutdownReporter(instrumentation).generate();
    // The exit code is 0 only when the system property rebel.griffin.bootstrap_run is true,
    // otherwise 1.
    System.exit(Boolean.getBoolean("rebel.griffin.bootstrap_run") ? 0 : 1);
  }

  private static void initCore() {
    ConfigSettings.init();
    BootLogs.initialize();
    MetricsStatistics statsCollector = MetricsStatisticsProvider.getInstance();
    LicenseBanner.setStatisticsCallback(new StatisticsCallback(statsCollector));
  }

  private static void initPreferences() {
    try {
      // Preference loading is wrapped by the reentry guard, whose exit runs in finally even if
      // loading throws.
      ReentryGuard.enter();
      PreferencesFactory.getInstance(ConfigSettings.getPreferencesName());
    } finally {
      ReentryGuard.exit();
    }
    InstallationGuid.ensureGuid();
  }

}
