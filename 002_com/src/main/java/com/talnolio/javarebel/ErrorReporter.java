/*
 * Sends exceptions to Bugsnag through one shared client. getInstance builds a single reporter from
 * the first caller's key, metadata and tabs; later calls' arguments are ignored. Each report flags
 * which stack classes belong to the product and attaches that call's tabs. A ReportEnricher
 * callback then adds the user, build info and the constructor's tabs, plus Jenkins environment
 * values when test hacks are on.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.bugsnag.Bugsnag;
import com.bugsnag.Report;
import com.bugsnag.delivery.HttpDelivery;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;

public class ErrorReporter implements ErrorSink {
  private final static String apiKey = "YOUR_BUGSNAG_API_KEY";
  /**
   * Class name prefixes that count as product code when stack classes are collected.
   */
  private final static String[] packagePrefixes = {
    "com.talnolio.jrebel",
    "com.talnolio.jrebelbase",
    "com.talnolio.javarebel",
    "com.talnolio.reload",
    "org.zeroturnaround.javarebel",
    "org.zeroturnaround.jrebel"
  };
  /**
   * These are checked before packagePrefixes, so classes here are excluded even though they also
   * match a product prefix.
   */
  private final static String[] ignoredPackages = {
    "org.zeroturnaround.javarebel.integration.support"
  };
  /**
   * The setting is read once at class load, so later changes have no effect.
   */
  private final static boolean testHacksEnabled = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
  private final static String NODE_NAME_VAR = "NODE_NAME";
  private final static String JOB_NAME_VAR = "JOB_NAME";
  private final static String BUILD_NUMBER_VAR = "BUILD_NUMBER";

  private final Bugsnag client = new Bugsnag(apiKey, false);

  /**
   * volatile lets the double-checked creation in getInstance publish a fully built reporter to
   * other threads.
   */
  private static volatile ErrorSink instance;

  public static ErrorSink getInstance(String key, JRebelMetadata metadata, List<? extends TabProvider> tabs) {
    if (instance == null) {
      synchronized (ErrorReporter.class) {
        if (instance == null) {
          instance = new ErrorReporter(key, metadata, tabs);
        }
      }
    }
    return instance;
  }

  private ErrorReporter(String key, JRebelMetadata metadata, List<? extends TabProvider> tabs) {
    client.addCallback(new ReportEnricher(this, key, metadata, tabs));
    client.setAppVersion(metadata.version);

    // With test hacks on, rebel.bugsnag.address can redirect delivery to another endpoint.
    if (testHacksEnabled) {
      String address = ConfigurationFactory.getInstance().getProperty("rebel.bugsnag.address");
      if (address != null) {
        ((HttpDelivery) client.getDelivery()).setEndpoint(address);
      }
    }

    // For example, version "1.2-SNAPSHOT" gives the stage Snapshot; any version without SNAPSHOT
    // gives Production.
    String releaseStage = metadata.version.contains("SNAPSHOT") ? "Snapshot" : "Production";
    client.setReleaseStage(releaseStage);
  }

  void addJenkinsTabs(Report report) {
    addEnvTab(report, JOB_NAME_VAR, "job-name");
    addEnvTab(report, NODE_NAME_VAR, "node-name");
    addEnvTab(report, BUILD_NUMBER_VAR, "build-number");
  }

  private void addEnvTab(Report report, String envVar, String tabKey) {
    // An unset variable adds nothing, so the jenkins tab may be partial or absent.
    String value = System.getenv(envVar);
    if (value != null) {
      report.addToTab("jenkins", tabKey, value);
    }
  }

  void addProviderTabs(Report report, List<? extends TabProvider> tabs) {
    if (tabs != null) {
      for (TabProvider tab : tabs) {
        String tabName = tab.getTabName();
        for (Map.Entry<String, String> entry : tab.getTabValues().entrySet()) {
          // Null values are skipped, so a provider's tab may leave out some of its keys.
          if (entry.getValue() == null) {
            continue;
          }
          report.addToTab(tabName, entry.getKey(), entry.getValue());
        }
      }
    }
  }

  /**
   * Walks the throwable and its whole cause chain and collects distinct product class names from
   * every frame.
   */
  private String[] collectAppClasses(Throwable t) {
    Set<String> set = new HashSet<String>();
    while (t != null) {
      StackTraceElement[] ste = t.getStackTrace();
      for (StackTraceElement el : ste) {
        String className = el.getClassName();
        if (isAppClass(className)) {
          set.add(className);
        }
      }
      t = t.getCause();
    }
    return set.toArray(new String[0]);
  }

  private boolean isAppClass(String className) {
    for (String ignoredPkg : ignoredPackages) {
      if (className.startsWith(ignoredPkg)) {
        return false;
      }
    }
    for (String pkg : packagePrefixes) {
      if (className.startsWith(pkg)) {
        return true;
      }
    }
    
    return false;
  }

  @Override
  public void report(Throwable t, List<? extends TabProvider> tabs) {
    // This is set on the shared client before each build, so the flagged classes are those of this
    // throwable.
    client.setProjectPackages(collectAppClasses(t));

    Report report = client.buildReport(t);
    addProviderTabs(report, tabs);

    client.notify(report);
  }

  static boolean isTestHacksEnabled() {
    return testHacksEnabled;
  }
}
