/*
 * Builds the daily Stats report message for one MetricsStatistics.Daily entry. create stamps the
 * message at the last millisecond of that day, then fills it in a fixed order: shared license, JVM
 * and statistics fields from StatisticsMessage, then per-day counts, daily properties without
 * framework keys, and values pulled from preferences and helper utilities. Preferences are also
 * read through an anonymous PreferenceAdapterFactory, so typed boolean and long views can be taken
 * over the same Preferences object. One value is written back while building: the
 * stats.is-first.sent flag. Timestamps stored in preferences as epoch milliseconds are formatted
 * through StatisticsMessage.toUtcTimeString.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.http.ProxyType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

public class StatsMessage {

  /**
   * The pattern is shared with TechStackMessage and is used here to parse a Daily's ISO date.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd";
  /**
   * Added to a parsed day start to reach the first millisecond of the following day.
   */
  private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;

  public static ReportMessage create(final Licensing.SDKLicenseInfo info, final MetricsStatistics.Daily daily,
                                     final UserMetadata userMetadata, final JRebelMetadata jRebelMetadata,
                                     final Preferences preferences, final MetricsStatistics statistics,
                                     final boolean sentByIde) {
    ReportMessage message = new ReportMessage(MessageType.Stats, info);
    // The record is timestamped at the very end of its day
    message.setTimestamp(daily.getDate().asIsoString() + "T23:59:59.999Z");
    StatisticsMessage.licenceAndJvmValues(message, userMetadata, jRebelMetadata, preferences);
    StatisticsMessage.systemPropertyValues(message);
    StatisticsMessage.statisticsValues(message, statistics);
    addStatsProperties(message, daily, statistics, preferences, info, sentByIde);
    return message;
  }

  /**
   * reporting.consent is added twice for a Stats message: first from MetricsConsentUtil in
   * licenceAndJvmValues, and near the end here from the raw preference with a false default.
   */
  private static void addStatsProperties(ReportMessage values, MetricsStatistics.Daily daily, MetricsStatistics statistics, Preferences preferences,
                                         final Licensing.SDKLicenseInfo info, final boolean sentByIde) {
    // The adapter only returns the given preferences, which lets the typed getBooleanPref and
    // getLongPref views work on the same store.
    PreferenceAdapterFactory preferenceAdapter = new PreferenceAdapterFactory() {
      @Override
      public Preferences getPrefs() {
        return preferences;
      }
    };
    values.add("started", String.valueOf(true));
    // stats.for-date is the record's day in UTC, while stats.latest-time is the time at which the
    // message is built.
    values.add("stats.for-date", MessageHelper.getUTCTimestampFor(daily.getDate().asIsoString(), DATE_FORMAT));
    values.add("stats.latest-time", MessageHelper.getTimestampFor(Time.date()));

    values.add("app-size.reloadable-classes", daily.getStat(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES));
    values.add("app-size.max-heap-size", daily.getStat(MetricsStatistics.DailyStatType.MAX_HEAP_SIZE));
    values.add("app-size.max-memory-used", daily.getStat(MetricsStatistics.DailyStatType.MAX_MEMORY_USED));

    // The total is cumulative up to the end of this day, not just this day's reloads; see
    // getDailyMillisTimestamp.
    values.add("reload.count-total", String.valueOf(getTotalReloadCountForDaily(statistics, daily)));

    int dailyReloadCount = daily.getStat(MetricsStatistics.DailyStatType.RELOAD);
    int dailyStartupCount = daily.getStat(MetricsStatistics.DailyStatType.STARTUP);
    values.add("reload.count", dailyReloadCount);
    values.add("startup.count", dailyStartupCount);
    values.add("startup.count-total", String.valueOf(adjustedStartupCount(daily, statistics, preferences)));
    // Zero startups would mean a division by zero, so the ratio is then the reload count itself.
    // For example, 7 reloads and 0 startups gives 7.0, while 7 and 2 gives 3.5.
    values.add("reloads-per-startup", dailyStartupCount == 0 ? (double)dailyReloadCount : (double)dailyReloadCount / dailyStartupCount);

    values.add("startup.time-to-read-redeploy-stats", statistics.getTimeToReadRedeployStats());
    String [][] usedContainers = statistics.getUsedContainers();

    // The deploy and restart timing fields are added only when the first used container's name
    // equals the string compared below.
    if (usedContainers != null && usedContainers.length > 0) {
      String container = usedContainers[0][0];
      if ("TOMCAT".equals(container)) {
        values.add("average-time-by-deploy", daily.getAverageTimeByDeploy());
        values.add("average-time-by-restart", daily.getAverageTimeByStart());
        values.add("time-saved-by-deploy", daily.getAverageTimeSavedByDeploy());
        values.add("time-saved-by-restart", daily.getAverageTimeSavedByStart());
        values.add("development-pattern", daily.getDevelopmentPattern());
      }
    }

    // Framework keys are stripped from the daily properties because the weekly tech-stack message
    // carries them.
    for (Map.Entry<String, String> entry : TechStackMessage.filterTechStackProperties(daily.getProperties()).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, String> entry : FirstReloadUtil.createPropertiesForStatsMessage(statistics, preferences).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, String> entry : SpringStatsListener.getSpringStats(preferences).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, String> entry : XRebelUtil.getXRebelStats(preferences).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, String> entry : DebuggerUtil.getDebuggerStats(preferences).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    String eclipseOptVersion = OptimizerUtil.getEclipseOptimizerVersion();
    if (eclipseOptVersion != null) {
      values.add("tools.optimizer-for-eclipse", eclipseOptVersion);
    }
    String intellijOptVersion = OptimizerUtil.getIntellijOptimizerVersion();
    if (intellijOptVersion != null) {
      values.add("tools.optimizer-for-intellij", intellijOptVersion);
    }

    // Skipped for remoting licenses; when the preference is unset, the value is the string 0.
    if(!info.isLicenseSourceRemoting()){
      values.add("ide.projects-with-jrebel", preferences.get("ide.projects-with-jrebel", "0"));
    }

    values.addIfNotNull("rebel-xml.generated-by", preferences.get("rebel-xml.generated-by"));
    values.addIfNotNull("rebel-xml.build-tool-version", preferences.get("rebel-xml.build-tool-version"));
    values.addIfNotNull("rebel-xml.plugin-version", preferences.get("rebel-xml.plugin-version"));

    // The key is stored Base64-encoded and decoded at run time. Only the presence of that
    // preference is reported, as true, never its stored value.
    String lsErrorFootPrintKey = new String(Base64.decodeBase64("bGljZW5zZS1zZXJ2ZXIuZGF0ZXV0aWwtZXJyb3I="));
    String lsErrorFootPrintValue = preferences.get(lsErrorFootPrintKey);
    if (lsErrorFootPrintValue != null) {
      values.add(lsErrorFootPrintKey, true);
    }

    // Add remote stats
    for (Map.Entry<String, Object> entry : RemoteStatsUtil.getStats(preferenceAdapter).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    values.addIfNotNull("ide.startup-scenario", preferences.get("ide.startup-scenario"));

    // The first non-remoting message sets the flag and adds the track-only stats.is-first key.
    // Later messages find the flag set and skip the key. The flag is set while the message is
    // built, before any sending.
    BooleanPreference statsIsFirstSent = preferenceAdapter.getBooleanPref("stats.is-first.sent", false);
    if (!statsIsFirstSent.getValue() && !info.isLicenseSourceRemoting()) {
      statsIsFirstSent.setValue(true);
      values.addTrackOnly("stats.is-first", true);
    }

    // A null default lets the key be left out when the preference is unset.
    values.addIfNotNull("ide.notifications.disabled",
      preferenceAdapter.getBooleanPref("ide.notifications.disabled", null).getValue());

    values.addIfNotNull("ide.agent.source",
      preferences.get("ide.agent.source"));

    addTimestampPreference(values, preferenceAdapter, "ide-protocol.latest-message");
    addTimestampPreference(values, preferenceAdapter, "ide.switched-to-nightly");

    values.add("stats.sent-by", sentByIde ? "ide" : "agent");
    values.addIfNotNull("ide.agent.autoswitch.reason",
      preferences.get("ide.agent.autoswitch.reason"));
    addTimestampPreference(values, preferenceAdapter, "ide.agent.autoswitch.time");
    addTimestampPreference(values, preferenceAdapter, "migration.ztlm-automigrated-at");

    // Both license-server flags are sent only for license source 3, and each defaults to false.
    if (info.getLicenseSource() == 3) {
      values.add("license-server.bulk-stats", preferenceAdapter.getBooleanPref("license-server.bulk-stats", false).getValue());
      values.add("ide.ls.autorenew-offline", preferenceAdapter.getBooleanPref("ide.ls.autorenew-offline", false).getValue());
    }

    // The `reporting.consent` flag as stored in the preferences:
    values.add("reporting.consent", preferences.getBoolean("reporting.consent", false));

    // If set, add `reporting.consent-type`:
    values.addIfNotNull("reporting.consent-type", preferences.get("reporting.consent-type", null));

    // Add timestamp for when consent was set, if available:
    addTimestampPreference(values, preferenceAdapter, "reporting.consent-time");

    // Add agent proxy configuration
    ProxyType proxyType = ProxyType.getProxyType(preferences.get("http.preferredProxyType"));
    // When getProxyType returns null, the key is left out.
    values.addIfNotNull("proxy.agent-licensing", proxyType == null ? null : proxyType.getMetricsName());
  }

  /**
   * Reads an epoch-millisecond preference and adds it under the same key as a UTC string. Zero,
   * negative or missing values add nothing.
   */
  private static void addTimestampPreference(ReportMessage values, PreferenceAdapterFactory preferenceAdapter, String
      preferenceKey) {
    long time = preferenceAdapter.getLongPref(preferenceKey, 0L).getValue();
    if (time > 0) {
      values.add(preferenceKey, StatisticsMessage.toUtcTimeString(time));
    }
  }

  /**
   * Counts redeploys up to the first millisecond after the daily's date, not up to now.
   */
  private static long getTotalReloadCountForDaily(MetricsStatistics stats, MetricsStatistics.Daily daily) {
    return stats.getTotalRedeployCount(getDailyMillisTimestamp(daily));
  }

  /**
   * Turns the daily's ISO date into the start of the next UTC day. For example, a day starting at
   * D ms yields D + 86,400,000. An unparseable date falls back to the current time.
   */
  private static long getDailyMillisTimestamp(MetricsStatistics.Daily daily) {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      return sdf.parse(daily.getDate().asIsoString()).getTime() + ONE_DAY_MS;
    } catch (ParseException e) {
      return Time.currentTimeMillis();
    }
  }

  /**
   * Starts from the stored last-startup-count and subtracts the startup counts of every daily
   * after this one up to tomorrow, so the total reflects the end of this day. For example, a
   * stored 50, followed by later dailies with 3 and 2 startups, gives 45. Dailies are matched by
   * reference, so if the passed Daily is not an instance in the returned list, nothing is
   * subtracted. A non-numeric stored count throws NumberFormatException.
   */
  private static long adjustedStartupCount(MetricsStatistics.Daily daily, MetricsStatistics statistics, Preferences preferences) {
    long startupCount = Long.valueOf(preferences.get("last-startup-count", "0"));
    List<MetricsStatistics.Daily> dailies = statistics.getDailyStatistics(daily.getDate(), LocalDate.now().plusDays(1));
    // With one daily or none in range, there is nothing after this day to subtract.
    if (dailies.size() > 1) {
      boolean subtract = false;
      for (MetricsStatistics.Daily d : dailies) {
        if (subtract) {
          startupCount -= d.getStartupCount();
        } else if (d == daily) {
          subtract = true;
        }
      }
    }
    return startupCount;
  }
}
