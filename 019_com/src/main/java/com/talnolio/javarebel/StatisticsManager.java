/*
 * Decides when usage statistics are sent to the server through
 * LicenseServerClient.reportUsageStatistics. A lazily created single instance reads the reporting
 * mode from LicenseStore once, on the first call to reportOnStartup or reportPeriodically. The
 * mode maps to no reporting, a report at startup, or reports spaced by an interval given in
 * minutes. On each call, reportPeriodically sends only when that interval has passed since the
 * last report it made.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class StatisticsManager {
  private static final Logger log = LoggerFactory.getLogger("Licensing-myJRebel");

  /**
   * The mode stays 0, matching none of these, if initialization throws before a mode is set, so
   * nothing is reported then.
   */
  private static final int MODE_NO_REPORTING = 1;
  private static final int MODE_STARTUP = 2;
  private static final int MODE_INTERVAL = 3;

  private static final String noReportingValue = "no_reporting";
  private static final String startupReportingValue = "startup_reporting";

  private static StatisticsManager instance;
  private int reportingMode;
  /**
   * -1 means no report yet, so the first periodic call in interval mode reports at once; volatile
   * makes the new value visible to other threads.
   */
  private volatile long lastReportTime = -1;
  private int reportingIntervalMs;
  private boolean initialized = false;

  private StatisticsManager() {
  }

  /**
   * Runs its body at most once. The settings check comes before the mode lookup, so disabled
   * statistics override any stored mode.
   */
  private void initialize() {
    // initialization is done only once
    if (initialized) {
      return;
    }

    try {
      AgentConfiguration.loadConfiguration();

      log.info("Initializing StatisticsManager .. ");

      if (!isReportingEnabled()) {
        reportingMode = MODE_NO_REPORTING;
        return;
      }

      final String mode = LicenseStore.getSubscriptionStatisticsMode();
      if (noReportingValue.equals(mode)) {
        reportingMode = MODE_NO_REPORTING;
        log.info("Usage statistics reporting mode to server: no reporting");
      } else if (startupReportingValue.equals(mode)) {
        reportingMode = MODE_STARTUP;
        log.info("Usage statistics reporting mode to server: startup reporting");
      } else {
        try {
          // Otherwise the mode is expected to be an interval
          final int parsedInterval = Integer.parseInt(mode);
          reportingMode = MODE_INTERVAL;
          // The interval value is here given in minutes; we need ms
          reportingIntervalMs = parsedInterval * 60 * 1000;
          log.info("Usage statistics reporting mode to server: interval reporting (interval is " + parsedInterval + " minutes)");
        } catch (NumberFormatException nfe) {
          log.warn("Failed to parse usage statistics reporting mode string!");
          log.warn("Usage statistics reporting mode to server: no reporting");
          // Fall back to startup reporting if parsing fails
          reportingMode = MODE_STARTUP;
        }
      }
    } finally {
      // mark as initialized even if some of the code above fails
      initialized = true;
    }
  }

  /**
   * Checks whether the agent is disabled before initializing, which reportOnStartup does not.
   * lastReportTime is updated after every send that returns normally, whether or not the server
   * accepted the data, so the next try waits a full interval.
   */
  public void reportPeriodically() {
    if (AgentConfiguration.isDisabled()) {
      return;
    }

    try {
      initialize();
      if (!isReportingEnabled()) {
        return;
      }

      if (isIntervalMode() && isIntervalElapsed()) {
        log.info("Reporting statistics to myJRebel as reporting interval was met ..");
        LicenseServerClient.reportUsageStatistics();
        lastReportTime = System.currentTimeMillis();
      }
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Keeps no record of earlier sends, so every call made in startup mode reports again.
   */
  public void reportOnStartup() {
    initialize();
    try {
      if (isReportingEnabled() && isStartupMode()) {
        log.info("Reporting myJRrebel usage statistics on agent startup ..");
        LicenseServerClient.reportUsageStatistics();
      }
    } catch (Exception e) {
      log.error(e);
    }
  }

  public static StatisticsManager getInstance() {
    if (instance == null) {
      instance = new StatisticsManager();
    }
    return instance;
  }

  /**
   * With an interval of 1800000 ms and a last report at time t, this is true only once the clock
   * is past t + 1800000; exactly at that moment it is still false.
   */
  private boolean isIntervalElapsed() {
    if (lastReportTime == -1) {
      return true;
    }
    else
      return (lastReportTime + reportingIntervalMs) < System.currentTimeMillis();
  }

  private boolean isStartupMode() {
    return reportingMode == MODE_STARTUP;
  }

  private boolean isIntervalMode() {
    return reportingMode == MODE_INTERVAL;
  }

  /**
   * Both settings must be true; they are read again on every call, so the check can change after
   * initialization while the mode cannot.
   */
  private static boolean isReportingEnabled() {
    final AgentSettings settings = AgentConfiguration.getSettings();
    return settings.isStatisticsEnabled() && settings.isReportingAllowed();
  }
}
