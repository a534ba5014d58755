/*
 * Builds the daily "Stats" report message, either the IDE variant or the plain agent variant, from
 * one day's statistics, the metrics history and the stored preferences. Each create call goes
 * through the nine-argument overload, which sets the end-of-day timestamp. It then lets the
 * StatisticsMessage helpers add the licence, JVM, system property, statistics, setup guide and
 * remote server values before addStatsProperties appends the per-day fields. Most values are read
 * from the PreferencesSnapshot, while the live Preferences are written only for the first-stats
 * flag and are read through the adapter passed to RemoteStatsUtil. Private helpers derive the
 * framework, proxy flags, UTC timestamps and the reload and startup totals.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.javarebel.ProxyTarget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.zeroturnaround.http.ProxyType;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.IdeStatsReportMessage;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.DailyStatType;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.util.WorkspaceCountPreferenceUtil;

public class StatsMessage {
  /**
   * Pattern used both to format "stats.for-date" and to parse the day's ISO date back into
   * milliseconds.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, added to a parsed midnight to reach the start of the next
   * day.
   */
  private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;

  public static ReportMessage create(Licensing.SDKLicenseInfo license, Daily daily,
      UserMetadata userMetadata, JRebelMetadata jrebelMetadata,
      PreferencesSnapshot preferences, Preferences realPreferences,
      MetricsStatistics metricsStatistics, boolean sentFromIde) {
    // Delegates with useIdeStats set to false.
    return create(license, daily, userMetadata, jrebelMetadata, preferences, realPreferences, metricsStatistics, sentFromIde, false);
  }

  public static ReportMessage create(Licensing.SDKLicenseInfo license, Daily daily,
      UserMetadata userMetadata, JRebelMetadata jrebelMetadata,
      PreferencesSnapshot preferences, Preferences realPreferences,
      MetricsStatistics metricsStatistics, boolean sentFromIde, boolean useIdeStats) {
    ReportMessage m;
    // IDE-sent reports get an IdeStatsReportMessage carrying useIdeStats, and agent reports get a
    // plain ReportMessage, both of type Stats.
    if (sentFromIde) {
      m = new IdeStatsReportMessage(MessageType.Stats, license, useIdeStats);
    } else {
      m = new ReportMessage(MessageType.Stats, license);
    }
    // The timestamp is pinned to the last millisecond of the reported day in UTC, so the report is
    // dated to that day rather than to when it was sent.
    m.setTimestamp(daily.getDate().asIsoString() + "T23:59:59.999Z");

    StatisticsMessage.licenceAndJvmValues(m, userMetadata, jrebelMetadata, preferences);
    StatisticsMessage.systemPropertyValues(m);
    StatisticsMessage.statisticsValues(m, metricsStatistics);
    StatisticsMessage.setupGuideValues(m, preferences);
    StatisticsMessage.remoteServerValues(m, preferences);
    // Runs after the shared StatisticsMessage helpers, so its fields come last on the message.
    addStatsProperties(m, daily, metricsStatistics, preferences, realPreferences, license, sentFromIde);

    return m;
  }

  private static void addStatsProperties(ReportMessage message, Daily daily,
      MetricsStatistics metricsStatistics, PreferencesSnapshot preferences, Preferences realPreferences,
      Licensing.SDKLicenseInfo license, boolean sentFromIde) {

    // general
    message.add("started", true + "");
    message.add("stats.for-date", MessageHelper.getUTCTimestampFor(daily.getDate().asIsoString(), DATE_FORMAT));
    message.add("stats.latest-time", MessageHelper.getTimestampFor(Time.date()));

    // app size
    message.add("app-size.reloadable-classes", daily.getStat(DailyStatType.RELOADABLE_CLASSES));
    message.add("app-size.max-heap-size", daily.getStat(DailyStatType.MAX_HEAP_SIZE));
    message.add("app-size.max-memory-used", daily.getStat(DailyStatType.MAX_MEMORY_USED));

    // reload stats
    message.add("reload.count-total", String.valueOf(getTotalReloadCountForDaily(metricsStatistics, daily)));
    int misses = daily.getStat(DailyStatType.RELOAD);
    int startups = daily.getStat(DailyStatType.STARTUP);
    message.add("reload.count", misses);
    message.add("startup.count", startups);
    message.add("startup.count-total", String.valueOf(adjustedStartupCount(daily, metricsStatistics, preferences)));
    // With misses 6 and startups 3 this gives 2.0. With zero startups the division is avoided and
    // the raw reload count, for example 6.0, is sent instead.
    message.add("reloads-per-startup", startups == 0 ? (double) misses : ((double) misses) / startups);
    message.add("startup.time-to-read-redeploy-stats", metricsStatistics.getTimeToReadRedeployStats());

    // calculateFramework returns null when no known framework key is present, and then no
    // "framework" field is added.
    message.addIfNotNull("framework", calculateFramework(daily));

    message.add("rebel-xml.global-path-var-count", getProjectPathVariableCountInRebelProperties());

    UsedContainer[] containers = metricsStatistics.getUsedContainers();
    // Deploy and restart timing fields are sent only when the first used container is named
    // "TOMCAT". Other containers, a null array or an empty array skip the whole block.
    if (containers != null && containers.length > 0 && "TOMCAT".equals(containers[0].name)) {
      long timeByDeploy = daily.getAverageTimeByDeploy();
      message.add("average-time-by-deploy", timeByDeploy);

      long timeByStart = daily.getAverageTimeByStart();
      message.add("average-time-by-restart", timeByStart);

      long timeSavedByDeploy = daily.getAverageTimeSavedByDeploy();
      message.add("time-saved-by-deploy", timeSavedByDeploy);

      long timeSavedByStart = daily.getAverageTimeSavedByStart();
      message.add("time-saved-by-restart", timeSavedByStart);

      String developmentPattern = daily.getDevelopmentPattern();
      message.add("development-pattern", developmentPattern);
    }

    // tech stack
    for (Map.Entry<String, String> entry : TechStackMessage.filterTechStackProperties(daily.getProperties()).entrySet()) {
      message.add(entry.getKey(), entry.getValue());
    }

    // first reload only
    for (Map.Entry<String, String> entry : FirstReloadUtil.createPropertiesForStatsMessage(metricsStatistics, preferences, realPreferences).entrySet()) {
      message.add(entry.getKey(), entry.getValue());
    }

    // XRebel
    for (Map.Entry<String, String> entry : XRebelUtil.getXRebelStats(preferences).entrySet()) {
      message.add(entry.getKey(), entry.getValue());
    }

    // Debugger
    for (Map.Entry<String, String> entry : DebuggerUtil.getDebuggerStats(preferences).entrySet()) {
      message.add(entry.getKey(), entry.getValue());
    }

    // IDE stats
    message.add("ide.projects-with-jrebel", preferences.getInt("ide.projects-with-jrebel", 0));
    message.add("ide.rebel-xml.project-path-variables", preferences.getInt("ide.rebel-xml.project-path-variables", 0));
    addTimestampPreference(message, preferences, "ide.rebel-xml.uses-project-path");
    addTimestampPreference(message, preferences, "ide.rebel-xml.uses-workspace-path");
    addTimestampPreference(message, preferences, "rebel-xml.global-path-var-resolved");
    message.addIfNotNull("rebel-xml.generated-by", preferences.get("rebel-xml.generated-by"));
    message.addIfNotNull("rebel-xml.build-tool-version", preferences.get("rebel-xml.build-tool-version"));
    message.addIfNotNull("rebel-xml.plugin-version", preferences.get("rebel-xml.plugin-version"));

    // The key is kept Base64-encoded and decoded at runtime. Only the presence of the preference
    // matters, and the field is then sent as true.
    String preferenceKey = new String(Base64.getDecoder().decode("bGljZW5zZS1zZXJ2ZXIuZGF0ZXV0aWwtZXJyb3I="));
    if (preferences.get(preferenceKey) != null) {
      message.add(preferenceKey, Boolean.TRUE);
    }

    // RemoteStatsUtil reads through a preference adapter over the stored preferences.
    PreferenceAdapterFactory remotePrefs = new PreferenceAdapterFactory() {
      @Override
      public Preferences getPrefs() {
        return realPreferences;
      }
    };
    for (Map.Entry<String, Object> entry : RemoteStatsUtil.getStats(remotePrefs).entrySet()) {
      message.add(entry.getKey(), entry.getValue());
    }

    message.addIfNotNull("ide.startup-scenario", preferences.get("ide.startup-scenario"));

    // The check reads the snapshot, but the flag is written to the live preferences. Only the
    // first report after it is set carries "stats.is-first", and reports under a remoting licence
    // source never set or send it.
    if (!preferences.getBoolean("stats.is-first.sent", false) &&
        !license.isLicenseSourceRemoting()
        ) {
      realPreferences.putBoolean("stats.is-first.sent", true);
      message.addTrackOnly("stats.is-first", true);
    }

    if (preferences.containsKey("ide.notifications.disabled")) {
      message.add("ide.notifications.disabled", preferences.getBoolean("ide.notifications.disabled", false));
    }

    message.addIfNotNull("ide.agent.source", preferences.get("ide.agent.source"));
    addTimestampPreference(message, preferences, "ide-protocol.latest-message");
    addTimestampPreference(message, preferences, "ide.switched-to-nightly");
    addTimestampPreference(message, preferences, "ide.settings-imported");
    message.add("stats.sent-by", sentFromIde ? "ide" : "agent");

    if (preferences.containsKey("ide.agent.auto-enable-time")) {
      addTimestampPreference(message, preferences, "ide.agent.auto-enable-time");
      message.add("ide.agent.auto-enable-count", preferences.getLong("ide.agent.auto-enable-count", 0));
    }

    addTimestampPreference(message, preferences, "ide.hybris.ant-notif-shown");
    addTimestampPreference(message, preferences, "ide.hybris.ant-notif-clicked");
    message.addIfNotNull("ide.agent.autoswitch.reason", preferences.get("ide.agent.autoswitch.reason"));
    addTimestampPreference(message, preferences, "ide.agent.autoswitch.time");
    addTimestampPreference(message, preferences, "ide.redeploy-time-config.shown");
    addTimestampPreference(message, preferences, "ide.redeploy-time-config.submitted");

    // The license-server flags are reported only when the licence source id equals the SERVER
    // source id.
    if (license.getLicenseSource() == LicenseSource.SERVER.getId()) {
      message.add("license-server.bulk-stats", preferences.getBoolean("license-server.bulk-stats", false));
      message.add("ide.ls.autorenew-offline", preferences.getBoolean("ide.ls.autorenew-offline", false));
    }

    message.add("reporting.consent", preferences.getBoolean("reporting.consent", false));
    message.addIfNotNull("reporting.consent-type", preferences.get("reporting.consent-type", null));
    addTimestampPreference(message, preferences, "reporting.consent-time");

    addLastUsedProxyProvider(message, preferences, ProxyTarget.AGENT_LICENSING);
    addLastUsedProxyProvider(message, preferences, ProxyTarget.IDE_LICENSING);
    addLastUsedProxyProvider(message, preferences, ProxyTarget.AGENT_MIXPANEL);
    addLastUsedProxyProvider(message, preferences, ProxyTarget.IDE_MIXPANEL);
    addOnlyProxyTypesInUse(message, preferences);

    // The stored workspace access history, empty by default, is parsed, and only the workspaces
    // used in the last 30 days are counted.
    List<Long> accessHistory = WorkspaceCountPreferenceUtil.parseWorkspacesLastUsed(preferences.get("ide.eclipse.workspace.count", ""));
    message.add("ide.eclipse.workspace.count", WorkspaceCountPreferenceUtil.getWorkspacesUsedInLast30Days(accessHistory));

    message.add("ide.intellij.active-agents", preferences.get("ide.intellij.active-agents"));

    message.add("ide.rebel-xml.id.source", preferences.get("ide.rebel-xml.id.source"));
    message.add("ide.rebel-xml.groupid.available", preferences.get("ide.rebel-xml.groupid.available"));
    message.add("ide.rebel-xml.artifactid.available", preferences.get("ide.rebel-xml.artifactid.available"));
    message.add("ide.rebel-xml.artifactid.match", preferences.get("ide.rebel-xml.artifactid.match"));
  }

  /**
   * Returns the first framework in the fixed priority order whose "frameworks.<name>" property
   * exists, so a day with both spring-boot and spring-beans reports "spring-boot". A spring-beans
   * match is reported as "spring".
   */
  private static String calculateFramework(Daily daily) {
    List<String> frameworkSeq = Arrays.asList("hybris", "liferay", "wicket", "gwt", "struts", "spring-boot", "spring-beans", "ejb");
    for (String framework : frameworkSeq) {
      String frameworkKey = daily.getProperties().get("frameworks." + framework);
      if (framework.equals("spring-beans")) {
        framework = "spring";
      }
      if (frameworkKey != null) {
        return framework;
      }
    }
    return null;
  }

  /**
   * Groups proxy targets by their resolved proxy type and reports one in-use flag per type. A type
   * is true once any of its targets reports true, and later targets cannot turn it back to false.
   * Targets whose type does not resolve, or whose password-key boolean is absent, are skipped.
   */
  private static void addOnlyProxyTypesInUse(ReportMessage message, PreferencesSnapshot preferences) {
    Map<ProxyType, Boolean> proxyTypesInUse = new HashMap<>();

    for (ProxyTarget target : ProxyTarget.values()) {
      ProxyType actualType = ProxyType.getProxyType(preferences.get(target.getPropertyKey()));
      Boolean proxyPresent = preferences.getBoolean(target.getPasswordKey());
      if (actualType != null
          && proxyPresent != null) {
        if (!proxyTypesInUse.containsKey(actualType)) {
          proxyTypesInUse.put(actualType, proxyPresent);
        } else {
          // With two targets of the same type reporting false and then true, the entry ends as
          // true. In the reverse order, the true value is kept.
          if (!proxyTypesInUse.get(actualType)) {
            proxyTypesInUse.put(actualType, proxyPresent);
          }
        }
      }
    }

    for (ProxyType proxyType : proxyTypesInUse.keySet()) {
      message.addIfNotNull(proxyType.getInUseKey(), proxyTypesInUse.get(proxyType));
    }
  }

  /**
   * Reports the target's resolved proxy type by its metrics name under the target's own property
   * key. When no type resolves, null is passed to addIfNotNull.
   */
  private static void addLastUsedProxyProvider(ReportMessage message, PreferencesSnapshot preferences, ProxyTarget target) {
    ProxyType actualType = ProxyType.getProxyType(preferences.get(target.getPropertyKey()));
    message.addIfNotNull(target.getPropertyKey(), (actualType == null ? null : actualType.getMetricsName()));
  }

  /**
   * A value of 0, which is also the default for a missing preference, or a negative value is
   * treated as unset and nothing is added. Positive epoch milliseconds are sent as a UTC time
   * string.
   */
  private static void addTimestampPreference(ReportMessage message, PreferencesSnapshot preferences, String prefName) {
    long timesimestamp = preferences.getLong(prefName, 0);

    if (timesimestamp > 0) {
      message.add(prefName, StatisticsMessage.toUtcTimeString(timesimestamp));
    }
  }

  /**
   * Asks the metrics history for the redeploy total up to the start of the day after the reported
   * day.
   */
  private static long getTotalReloadCountForDaily(MetricsStatistics metricsStatistics, Daily daily) {
    return metricsStatistics.getTotalRedeployCount(getDailyMillisTimestamp(daily));
  }

  /**
   * Parses the day's ISO date as midnight UTC and adds one day, giving the exclusive end of that
   * day. If parsing fails, it falls back to the current time.
   */
  private static long getDailyMillisTimestamp(Daily daily) {
    try {
      SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
      df.setTimeZone(TimeZone.getTimeZone("UTC"));
      return df.parse(daily.getDate().asIsoString()).getTime() + ONE_DAY_MS;
    } catch (ParseException e) {
      return Time.currentTimeMillis();
    }
  }

  /**
   * Counts the configuration property keys that start with "rebel.projectpath.". Each key is cast
   * to String, so the property source is expected to hold only string keys.
   */
  private static int getProjectPathVariableCountInRebelProperties() {
    int rebelPropertiesProjectPathVariableCount = 0;
    Enumeration<?> properties = com.talnolio.javarebel.ConfigProperties.getPropertySource().getProperties().keys();
    while (properties.hasMoreElements()) {
      if (((String) properties.nextElement()).startsWith("rebel.projectpath.")) {
        rebelPropertiesProjectPathVariableCount++;
      }
    }
    return rebelPropertiesProjectPathVariableCount;
  }

  /**
   * Starts from the stored "last-startup-count" and subtracts the startups of every daily entry
   * after the reported day. This rewinds a running total back to the end of that day.
   */
  private static long adjustedStartupCount(Daily daily, MetricsStatistics metricsStatistics, PreferencesSnapshot preferences) {
    long startupCount = Long.valueOf(preferences.get("last-startup-count", "0"));

    // The range runs from the reported day to tomorrow, so it includes today. With zero or one
    // entries there is nothing later to subtract, and the stored count is returned as is.
    List<Daily> dailies = metricsStatistics.getDailyStatistics(daily.getDate(), LocalDate.now().plusDays(1));
    if (dailies.size() <= 1) {
      return startupCount;
    }

    boolean seenLatest = false;
    for (Daily d : dailies) {
      if (seenLatest) {
        startupCount -= d.getStartupCount();
      } else if (d == daily) {
        seenLatest = true;
      }
    }

    return startupCount;
  }

}
