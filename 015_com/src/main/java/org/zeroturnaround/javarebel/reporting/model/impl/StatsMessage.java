/*
 * Builds the daily Stats report message: create picks an IDE-flavoured or plain ReportMessage and
 * dates it at the last millisecond of the reported day. StatisticsMessage then fills the shared
 * license, JVM, system-property, statistics and setup-guide values, and addStatsProperties appends
 * the per-day counts and preference-derived values. Most values are read from a
 * PreferencesSnapshot, but the first-stats flag is read from the snapshot and written through
 * Preferences. Helpers format stored epoch-millisecond preferences as UTC strings, drop the
 * frameworks.* keys that TechStackMessage reports, and derive totals from MetricsStatistics date
 * ranges.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.javarebel.ag;
import com.talnolio.javarebel.bvn;
import com.talnolio.javarebel.hq;
import com.talnolio.javarebel.z;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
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
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.util.WorkspaceCountPreferenceUtil;

public class StatsMessage {
  /**
   * Pattern for the day strings from daily.getDate().asIsoString(); it is passed with that string
   * to MessageHelper for stats.for-date and used to parse the day in getDailyMillisTimestamp.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd";

  /**
   * 86,400,000 ms; the int product fits in int range, so it does not overflow before widening to
   * long.
   */
  private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;

  public static ReportMessage create(Licensing.SDKLicenseInfo license, MetricsStatistics.Daily daily,
      UserMetadata userData, JRebelMetadata rebelData, PreferencesSnapshot agentPrefs,
      Preferences prefs, MetricsStatistics statistics, boolean isIDE) {

    // Delegates with ideInInternalMode false; that flag is only consulted when isIDE is true.
    return create(license, daily, userData, rebelData, agentPrefs, prefs, statistics, isIDE, false);
  }

  public static ReportMessage create(Licensing.SDKLicenseInfo license, MetricsStatistics.Daily daily,
      UserMetadata userData, JRebelMetadata rebelData, PreferencesSnapshot agentPrefs,
      Preferences prefs, MetricsStatistics statistics, boolean isIDE, boolean ideInInternalMode) {

    ReportMessage message;
    if (isIDE) {
      message = new IdeStatsReportMessage(MessageType.Stats, license, ideInInternalMode);
    } else {
      message = new ReportMessage(MessageType.Stats, license);
    }
    // Day string plus T23:59:59.999Z, so the message is dated at the last millisecond of the
    // reported day in UTC rather than at send time.
    message.setTimestamp(daily.getDate().asIsoString() + "T23:59:59.999Z");

    // Shared values are added first and the Stats-specific set follows in addStatsProperties.
    StatisticsMessage.licenceAndJvmValues(message, userData, rebelData, agentPrefs);
    StatisticsMessage.systemPropertyValues(message);
    StatisticsMessage.statisticsValues(message, statistics);
    StatisticsMessage.setupGuideValues(message, agentPrefs);

    addStatsProperties(message, daily, statistics, agentPrefs, prefs, license, isIDE);

    return message;
  }

  private static void addStatsProperties(ReportMessage message, MetricsStatistics.Daily daily, MetricsStatistics statistics,
      PreferencesSnapshot snapshot, Preferences prefs, Licensing.SDKLicenseInfo license, boolean isIde) {
    message.add("started", String.valueOf(Boolean.TRUE));
    message.add("stats.for-date", MessageHelper.getUTCTimestampFor(daily.getDate().asIsoString(), DATE_FORMAT));
    message.add("stats.latest-time", MessageHelper.getTimestampFor(Time.date()));

    message.add("app-size.reloadable-classes", daily.getStat(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES));
    message.add("app-size.max-heap-size", daily.getStat(MetricsStatistics.DailyStatType.MAX_HEAP_SIZE));
    message.add("app-size.max-memory-used", daily.getStat(MetricsStatistics.DailyStatType.MAX_MEMORY_USED));

    // The total is taken with the end of the reported day as cutoff (see getDailyMillisTimestamp),
    // unlike reload.count below, which is only that day's stat.
    message.add("reload.count-total", String.valueOf(getTotalReloadCountForDaily(statistics, daily)));
    int reloadCount = daily.getStat(MetricsStatistics.DailyStatType.RELOAD);
    int startupCount = daily.getStat(MetricsStatistics.DailyStatType.STARTUP);
    message.add("reload.count", reloadCount);
    message.add("startup.count", startupCount);
    message.add("startup.count-total", String.valueOf(adjustedStartupCount(daily, statistics, snapshot)));
    // Guards against division by zero: with no startups the ratio falls back to the raw reload
    // count, e.g. 5 reloads and 0 startups gives 5.0, while 5 and 2 gives 2.5.
    message.add("reloads-per-startup", startupCount == 0 ? (double) reloadCount : ((double) reloadCount) / startupCount);

    message.add("startup.time-to-read-redeploy-stats", statistics.getTimeToReadRedeployStats());

    message.addIfNotNull("framework", calculateFramework(daily));
    message.add("rebel-xml.global-path-var-count", getProjectPathVariableCountInRebelProperties());

    // The array may be null or empty; the condition checks both before reading ucs[0], and the
    // name match is case-sensitive.
    UsedContainer[] ucs = statistics.getUsedContainers();
    // only apply if the first used container is tomcat
    if ((ucs != null) && (ucs.length > 0) && ("TOMCAT".equals(ucs[0].name))) {
      message.add("average-time-by-deploy", daily.getAverageTimeByDeploy());
      message.add("average-time-by-restart", daily.getAverageTimeByStart());
      message.add("time-saved-by-deploy", daily.getAverageTimeSavedByDeploy());
      message.add("time-saved-by-restart", daily.getAverageTimeSavedByStart());
      //development patterns for current day
      message.add("development-pattern", daily.getDevelopmentPattern());
    }
    // Framework keys are removed because TechStackMessage sends them in its own message; all other
    // daily properties are copied as they are.
    for (Map.Entry<String, String> entry : TechStackMessage.filterTechStackProperties(daily.getProperties()).entrySet()) {
      message.add(entry.getKey(), entry.getValue());
    }
    // Each helper returns a map that is merged entry by entry into the message.
    for (Map.Entry<String, Object> entry : FirstReloadUtil.createPropertiesForStatsMessage(statistics, snapshot, prefs).entrySet()) {
      message.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, Object> entry : XRebelUtil.getXRebelStats(snapshot).entrySet()) {
      message.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, Object> entry : DebuggerUtil.getDebuggerStats(snapshot).entrySet()) {
      message.add(entry.getKey(), entry.getValue());
    }

    // Missing integer preferences are reported as 0 rather than omitted.
    message.add("ide.projects-with-jrebel", snapshot.getInt("ide.projects-with-jrebel", 0));
    message.add("ide.rebel-xml.project-path-variables", snapshot.getInt("ide.rebel-xml.project-path-variables", 0));
    // Timestamp keys are added only when a positive epoch value is stored.
    addTimestampPreference(message, snapshot, "ide.rebel-xml.uses-project-path");
    addTimestampPreference(message, snapshot, "ide.rebel-xml.uses-workspace-path");

    addTimestampPreference(message, snapshot, "rebel-xml.global-path-var-resolved");

    message.addIfNotNull("rebel-xml.generated-by", snapshot.get("rebel-xml.generated-by"));
    message.addIfNotNull("rebel-xml.build-tool-version", snapshot.get("rebel-xml.build-tool-version"));
    message.addIfNotNull("rebel-xml.plugin-version", snapshot.get("rebel-xml.plugin-version"));

    // The key is built at runtime from the bvn.a result; only whether the snapshot holds any value
    // for it matters, and it is reported as TRUE, never with the stored value.
    final String hiddenKey = new String(bvn.a("bGljZW5zZS1zZXJ2ZXIuZGF0ZXV0aWwtZXJyb3I="));
    if(snapshot.get(hiddenKey) != null) {
      message.add(hiddenKey, Boolean.TRUE);
    }

    for (Map.Entry<String, Object> entry : RemoteStatsUtil.getStats(snapshot).entrySet()) {
      message.add(entry.getKey(), entry.getValue());
    }

    message.addIfNotNull("ide.startup-scenario", snapshot.get("ide.startup-scenario"));

    // The first-stats marker is sent once: the flag is written through prefs here, while the
    // message is built and before any sending. Licenses whose source is remoting never set or
    // report it.
    if (!snapshot.getBoolean("stats.is-first.sent", false) && !license.isLicenseSourceRemoting()) {
      prefs.putBoolean("stats.is-first.sent", true);
      message.addTrackOnly("stats.is-first", true);
    }
    // Uses containsKey so an absent setting is omitted instead of being reported as false.
    if (snapshot.containsKey("ide.notifications.disabled")) {
      message.add("ide.notifications.disabled", snapshot.getBoolean("ide.notifications.disabled", false));
    }
    message.addIfNotNull("ide.agent.source", snapshot.get("ide.agent.source"));
    addTimestampPreference(message, snapshot, "ide-protocol.latest-message");

    addTimestampPreference(message, snapshot, "ide.switched-to-nightly");
    addTimestampPreference(message, snapshot, "ide.settings-imported");

    message.add("stats.sent-by", isIde ? "ide" : "agent");

    // The count is only reported alongside the enable-time key; if that key holds 0 or less, the
    // time is skipped but the count is still added.
    if (snapshot.containsKey("ide.agent.auto-enable-time")) {
      addTimestampPreference(message, snapshot, "ide.agent.auto-enable-time");
      message.add("ide.agent.auto-enable-count", snapshot.getLong("ide.agent.auto-enable-count", 0L));
    }

    addTimestampPreference(message, snapshot, "ide.hybris.ant-notif-shown");
    addTimestampPreference(message, snapshot, "ide.hybris.ant-notif-clicked");

    message.addIfNotNull("ide.agent.autoswitch.reason", snapshot.get("ide.agent.autoswitch.reason"));
    addTimestampPreference(message, snapshot, "ide.agent.autoswitch.time");

    addTimestampPreference(message, snapshot, "ide.redeploy-time-config.shown");
    addTimestampPreference(message, snapshot, "ide.redeploy-time-config.submitted");

    // Both flags are reported only for license-server licenses and are omitted for every other
    // source.
    if (license.getLicenseSource() == LicenseSource.SERVER) {
      message.add("license-server.bulk-stats", snapshot.getBoolean("license-server.bulk-stats", false));
      message.add("ide.ls.autorenew-offline", snapshot.getBoolean("ide.ls.autorenew-offline", false));
    }

    // Consent is always sent and defaults to false; its type and time appear only when stored.
    message.add("reporting.consent", snapshot.getBoolean("reporting.consent", false));
    message.addIfNotNull("reporting.consent-type", snapshot.get("reporting.consent-type", null));
    addTimestampPreference(message, snapshot, "reporting.consent-time");

    // One entry for each of these four z constants, under that constant's a() key;
    // addOnlyProxyTypesInUse then walks every z value.
    addLastUsedProxyProvider(message, snapshot, z.AGENT_LICENSING);
    addLastUsedProxyProvider(message, snapshot, z.IDE_LICENSING);
    addLastUsedProxyProvider(message, snapshot, z.AGENT_MIXPANEL);
    addLastUsedProxyProvider(message, snapshot, z.IDE_MIXPANEL);
    addOnlyProxyTypesInUse(message, snapshot);

    // A missing preference becomes an empty string before parsing; the value sent is the number of
    // workspaces counted within the last 30 days.
    final String eclipseWorkspaces = snapshot.get("ide.eclipse.workspace.count", "");
    message.add("ide.eclipse.workspace.count", WorkspaceCountPreferenceUtil.getWorkspacesUsedInLast30Days(WorkspaceCountPreferenceUtil.parseWorkspacesLastUsed(eclipseWorkspaces)));
    // Unlike addIfNotNull above, these calls pass the raw snapshot value even when the key is
    // missing.
    message.add("ide.intellij.active-agents", snapshot.get("ide.intellij.active-agents"));

    message.add("ide.rebel-xml.id.source", snapshot.get("ide.rebel-xml.id.source"));
    message.add("ide.rebel-xml.groupid.available", snapshot.get("ide.rebel-xml.groupid.available"));
    message.add("ide.rebel-xml.artifactid.available", snapshot.get("ide.rebel-xml.artifactid.available"));
    message.add("ide.rebel-xml.artifactid.match", snapshot.get("ide.rebel-xml.artifactid.match"));
  }

    /**
     * Returns the first framework in this fixed order whose frameworks.<name> property exists for
     * the day, or null if none does; spring-beans is reported as spring. E.g. a day with both
     * frameworks.spring-boot and frameworks.spring-beans yields spring-boot.
     */
    private static String calculateFramework(MetricsStatistics.Daily daily){
      List<String> frameworkList = Arrays.asList("hybris", "liferay", "wicket", "gwt", "struts", "spring-boot", "spring-beans", "ejb");

      for (String frameworkNameFromList : frameworkList) {
        String frameworkWithQuantifier = daily.getProperties().get("frameworks." + frameworkNameFromList);
        String frameworkName = frameworkNameFromList;
        if(frameworkName.equals("spring-beans")){
          frameworkName = "spring";
        }
        if (frameworkWithQuantifier != null) {
          return frameworkName;
        }
      }

      return null;
    }

  /**
   * Collapses every z entry onto the ag value returned by ag.a for its stored setting. An entry
   * counts only if that result and its boolean at type.b() are both non-null, and for a shared ag
   * value true wins: a stored false is overwritten, a stored true is kept. E.g. two entries giving
   * the same ag with false then true report true.
   */
  private static void addOnlyProxyTypesInUse(ReportMessage message, PreferencesSnapshot snapshot) {
    Map<ag, Boolean> usedProxyTypes = new HashMap<>();
    for (z type : z.values()){
      ag proxyType = ag.a(snapshot.get(type.a()));
      Boolean isEnabled = snapshot.getBoolean(type.b());

      if (proxyType != null && isEnabled != null) {
        if(!usedProxyTypes.containsKey(proxyType)) {
          usedProxyTypes.put(proxyType, isEnabled);
        } else if(! usedProxyTypes.get(proxyType)) {
          usedProxyTypes.put(proxyType, isEnabled);
        }
      }
    }
    // Each ag value left is reported once under its b() key; HashMap iteration makes the add order
    // unspecified.
    for (ag type: usedProxyTypes.keySet()) {
      message.addIfNotNull(type.b(), usedProxyTypes.get(type));
    }
  }

  /**
   * Sends, under type.a(), the a() value of the ag result for the stored setting, or nothing when
   * ag.a returns null.
   */
  private static void addLastUsedProxyProvider(ReportMessage message, PreferencesSnapshot snapshot, z type) {
    ag proxyType = ag.a(snapshot.get(type.a()));
    message.addIfNotNull(type.a(), (proxyType == null) ? null : proxyType.a());
  }

  /**
   * Missing values (default 0), zero and negatives are skipped; positive epoch milliseconds are
   * converted to UTC strings by StatisticsMessage.
   */
  private static void addTimestampPreference(ReportMessage message, PreferencesSnapshot snapshot, String key) {
    long value = snapshot.getLong(key, 0);
    if (value > 0) {
      message.add(key, StatisticsMessage.toUtcTimeString(value));
    }
  }

  private static long getTotalReloadCountForDaily(MetricsStatistics statistics,
      MetricsStatistics.Daily daily) {
    // The cutoff passed is the end of the reported day, computed below.
    return statistics.getTotalRedeployCount(getDailyMillisTimestamp(daily));
  }

  /**
   * Parses the day as UTC midnight and adds one day, giving the end of that day; e.g. a day
   * parsing to T ms yields T + 86,400,000. Locale.US and UTC keep the result independent of JVM
   * defaults. On ParseException the current time is returned instead.
   */
  private static long getDailyMillisTimestamp(MetricsStatistics.Daily daily) {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      return sdf.parse(daily.getDate().asIsoString()).getTime() + ONE_DAY_MS;
    } catch (ParseException e) { }
    return Time.currentTimeMillis();
  }

  /**
   * Counts keys starting with rebel.projectpath. in the table from hq.a_4().b_4(); the cast
   * requires every key to be a String, otherwise ClassCastException is thrown.
   */
  private static int getProjectPathVariableCountInRebelProperties() {
    int counter = 0;
    for (Enumeration<Object> e = hq.a_4().b_4().keys(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      if (key.startsWith("rebel.projectpath.")) {
        counter++;
      }
    }

    return counter;
  }

  /**
   * Starts from the stored last-startup-count and subtracts the startups of every daily entry
   * listed after the reported day, giving the running total as of that day. E.g. stored 50 with
   * later days of 3 and 2 startups gives 45. A non-numeric stored value throws
   * NumberFormatException.
   */
  private static long adjustedStartupCount(MetricsStatistics.Daily day, MetricsStatistics statistics,
      PreferencesSnapshot snapshot) {
    long lastStartupCount = Long.valueOf(snapshot.get("last-startup-count", "0"));
    // range extends one day past today so the current day is included
    List<MetricsStatistics.Daily> dailyStatistics = statistics.getDailyStatistics(day.getDate(), LocalDate.now().plusDays(1));
    // With zero or one entry there is no later day, so the stored count is returned unchanged.
    if (dailyStatistics.size() > 1) {
      boolean flag = false;
      for (MetricsStatistics.Daily dailyStats : dailyStatistics) {
        if (flag) {
          lastStartupCount -= dailyStats.getStartupCount();
        } else if (dailyStats == day) {
          flag = true;
        }
      }
    }
    return lastStartupCount;
  }

}
