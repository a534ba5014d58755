/*
 * Builds the daily statistics report. loadValues merges the parent's license, JVM and statistics
 * values with statsValues. statsValues adds per-day counters from the Daily record, totals passed
 * to the constructor, and many optional flags read from preferences. Preferences are read both
 * directly and through preferenceAdapter, which wraps the same Preferences instance, and one flag
 * is written back while the values are built. getTimestamp stamps the report at the end of the
 * record's day, while the stats.latest-time entry keeps the parent's timestamp.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.javarebel.yh;
import com.talnolio.javarebel.yp;
import com.talnolio.javarebel.zG;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

public final class StatsMessage extends StatisticsMessage {

  /**
   * Pattern passed to getUTCTimestampFor to render the Daily record's day.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd";

  private final MetricsStatistics.Daily daily;
  /**
   * Container rows supplied by the caller, separate from the statistics' own list used by the
   * parent; may be null, which statsValues checks.
   */
  private final String[][] usedContainers;
  /**
   * Totals sent as strings next to the per-day reload and startup counts read from daily.
   */
  private final long reloadCount;
  private final long startupCount;
  private final Preferences preferences;
  private final PreferenceAdapterFactory preferenceAdapter;
  /**
   * Selects the stats.sent-by value: "ide" when true, "agent" otherwise.
   */
  private final boolean sentByIde;
  /**
   * Raw map of extra entries added near the end of statsValues; its keys must be Strings because
   * each key is cast on use.
   */
  private final Map additionalProperties;

  public StatsMessage(Licensing.SDKLicenseInfo info,
                      MetricsStatistics.Daily daily,
                      String[][] usedContainers,
                      long reloadCount, long startupCount,
                      UserMetadata userMetadata,
                      JRebelMetadata jRebelMetadata,
                      Preferences preferences,
                      MetricsStatistics statistics,
                      boolean sentByIde,
                      Map additionalProperties) {
    super(MessageType.Stats, info, userMetadata, jRebelMetadata, statistics);
    this.daily = daily;
    this.usedContainers = usedContainers;
    this.reloadCount = reloadCount;
    this.startupCount = startupCount;
    this.preferences = preferences;
    // adapter backed by this message's preferences
    this.preferenceAdapter = new PreferenceAdapterFactory() {
      // Returns the constructor parameter, the same instance stored in the preferences field.
      protected Preferences getPreferences() {
        return preferences;
      }
    };
    this.sentByIde = sentByIde;
    this.additionalProperties = additionalProperties;
  }

  protected ValueCollection loadValues() {
    // The parent's collection comes first and this message's second; ValueCollection.merge decides
    // how repeated keys combine.
    return ValueCollection.merge(new ValueCollection[]{super.loadValues(), statsValues()});
  }

  private ValueCollection statsValues() {
    ValueCollection valueCollection = new ValueCollection();

    // Sent as the string "true", not as a Boolean.
    valueCollection.add("started", String.valueOf(Boolean.TRUE));
    valueCollection.add("stats.for-date", getUTCTimestampFor(daily.getDate(), DATE_FORMAT));
    // super.getTimestamp() bypasses the end-of-day override below, so this key carries the
    // parent's timestamp.
    valueCollection.add("stats.latest-time", super.getTimestamp());
    valueCollection.add("app-size.reloadable-classes", Integer.valueOf(daily.getStat(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES)));
    valueCollection.add("app-size.max-heap-size", Integer.valueOf(daily.getStat(MetricsStatistics.DailyStatType.MAX_HEAP_SIZE)));
    valueCollection.add("app-size.max-memory-used", Integer.valueOf(daily.getStat(MetricsStatistics.DailyStatType.MAX_MEMORY_USED)));
    valueCollection.add("reload.count-total", String.valueOf(reloadCount));

    int reloads = daily.getStat(MetricsStatistics.DailyStatType.RELOAD);
    int startups = daily.getStat(MetricsStatistics.DailyStatType.STARTUP);

    valueCollection.add("reload.count", Integer.valueOf(reloads));
    valueCollection.add("startup.count", Integer.valueOf(startups));
    valueCollection.add("startup.count-total", String.valueOf(startupCount));
    // With no startups the reload count itself is used, avoiding a division by zero. For example,
    // 6 reloads over 4 startups give 1.5, and 5 reloads over 0 startups give 5. The result passes
    // through yh.a before it is added.
    valueCollection.add("reloads-per-startup", yh.a((startups == 0) ? reloads : ((double) reloads) / startups));

    valueCollection.add("startup.time-to-read-redeploy-stats", yp.a(statistics.getTimeToReadRedeployStats()));

    // Deploy and restart averages and the development pattern are only sent when the first
    // caller-supplied container name equals the literal tested here; a null or empty array skips
    // them.
    if (usedContainers != null && usedContainers.length > 0 && "TOMCAT".equals(usedContainers[0][0])) {
      valueCollection.add("average-time-by-deploy", Integer.valueOf(daily.getAverageTimeByDeploy()));
      valueCollection.add("average-time-by-restart", Integer.valueOf(daily.getAverageTimeByStart()));
      valueCollection.add("time-saved-by-deploy", Integer.valueOf(daily.getAverageTimeSavedByDeploy()));
      valueCollection.add("time-saved-by-restart", Integer.valueOf(daily.getAverageTimeSavedByStart()));
      valueCollection.add("development-pattern", daily.getDevelopmentPattern());
    }

    // Entries from the daily record and then from each helper map are appended in this order under
    // the helpers' own keys, into the same collection as the fixed keys above.
    for (Map.Entry<String, Object> entry : daily.getProperties().entrySet()) {
      valueCollection.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, Object> entry : FirstReloadUtil.createPropertiesForStatsMessage(statistics, preferences).entrySet()) {
      valueCollection.add(entry.getKey(), entry.getValue());
    }
    for (Map.Entry<String, Object> entry : SpringStatsListener.getSpringStats(preferences).entrySet()) {
      valueCollection.add(entry.getKey(), entry.getValue());
    }
    for (Map.Entry<String, Object> entry : JVMLanguageStatsListener.getJvmLangStats(preferences).entrySet()) {
      valueCollection.add(entry.getKey(), entry.getValue());
    }
    for (Map.Entry<String, Object> entry : XRebelUtil.getXRebelStats(preferences).entrySet()) {
      valueCollection.add(entry.getKey(), entry.getValue());
    }
    for (Map.Entry<String, Object> entry : DebuggerUtil.getDebuggerStats(preferences).entrySet()) {
      valueCollection.add(entry.getKey(), entry.getValue());
    }

    // Optimizer versions are added only when the helper returns non-null.
    String eclipseOptimizerVersion = OptimizerUtil.getEclipseOptimizerVersion();
    if (eclipseOptimizerVersion != null) {
      valueCollection.add("tools.optimizer-for-eclipse", eclipseOptimizerVersion);
    }

    String intellijOptimizerVersion = OptimizerUtil.getIntellijOptimizerVersion();
    if (intellijOptimizerVersion != null) {
      valueCollection.add("tools.optimizer-for-intellij", intellijOptimizerVersion);
    }

    // The project count is only reported for local licenses, defaulting to "0" when unset.
    if (!info.isLicenseSourceRemoting()) {
      valueCollection.add("ide.projects-with-jrebel", preferences.get("ide.projects-with-jrebel", "0"));
    }

    readAndAdd("rebel-xml.generated-by", valueCollection);
    readAndAdd("rebel-xml.build-tool-version", valueCollection);
    readAndAdd("rebel-xml.plugin-version", valueCollection);

    // The key text comes from zG.a_10; only the key's presence in preferences is reported, as
    // TRUE, never its stored value.
    String propertyKey = new String(zG.a_10("bGljZW5zZS1zZXJ2ZXIuZGF0ZXV0aWwtZXJyb3I="));
    if (preferences.get(propertyKey) != null) {
      valueCollection.add(propertyKey, Boolean.TRUE);
    }

    // Remote statistics are read through the adapter, not from the raw Preferences.
    for (Map.Entry<String, Object> entry : RemoteStatsUtil.getStats(preferenceAdapter).entrySet()) {
      valueCollection.add(entry.getKey(), entry.getValue());
    }

    String scenario = preferences.get("ide.startup-scenario");
    if (scenario != null) {
      valueCollection.add("ide.startup-scenario", scenario);
    }

    // The custom-location flag is reported only when true; false or unset adds nothing.
    if (preferenceAdapter.getBooleanPref("ide.rebel-xml.custom-location", false).getValue()) {
      valueCollection.add("ide.rebel-xml.custom-location", Boolean.TRUE);
    }

    // Sent once. For a local license the flag is set to true before the entry is added, so the
    // next message built from these preferences omits stats.is-first. Remote licenses never set
    // the flag.
    BooleanPreference isFirstSentPref = preferenceAdapter.getBooleanPref("stats.is-first.sent", false);
    if (!isFirstSentPref.getValue() && !info.isLicenseSourceRemoting()) {
      isFirstSentPref.setValue(true);
      valueCollection.addTrackOnly("stats.is-first", true);
    }

    // The null default lets isPresent tell an unset preference from a stored false, so an explicit
    // false is still reported.
    BooleanPreference disabled = preferenceAdapter.getBooleanPref("ide.notifications.disabled", null);
    if (disabled.isPresent()) {
      valueCollection.add("ide.notifications.disabled", disabled.getValue());
    }

    StringPreference agentSource = preferenceAdapter.getStringPref("ide.agent.source", null);
    if (agentSource.isPresent()) {
      valueCollection.add("ide.agent.source", agentSource.getValue());
    }

    // Stored times are epoch milliseconds; zero or negative values mean unset and are left out.
    long latestMessageTime = preferenceAdapter.getLongPref("ide-protocol.latest-message", yp.a(0L)).getValue();
    if (latestMessageTime > 0) {
      valueCollection.add("ide-protocol.latest-message", toUtcTimeString(latestMessageTime));
    }

    long switchedToNightlyTime = preferenceAdapter.getLongPref("ide.switched-to-nightly", yp.a(0L)).getValue();
    if (switchedToNightlyTime > 0) {
      valueCollection.add("ide.switched-to-nightly", toUtcTimeString(switchedToNightlyTime));
    }

    valueCollection.add("stats.sent-by", sentByIde ? "ide" : "agent");

    // Extra properties come after every preference-derived entry; a non-String key fails the cast
    // with a ClassCastException.
    for (Object o : additionalProperties.entrySet()) {
      Map.Entry entry = (Map.Entry) o;
      valueCollection.add((String) entry.getKey(), entry.getValue());
    }

    // Plugin versions and the autoswitch reason are read with a null default and added only when
    // set.
    valueCollection.addIfNotNull("ide.eclipse.plugin.jr-jee", preferenceAdapter.getStringPref("ide.eclipse.plugin.jr-jee", null).getValue());
    valueCollection.addIfNotNull("ide.eclipse.plugin.jr-maven", preferenceAdapter.getStringPref("ide.eclipse.plugin.jr-maven", null).getValue());
    valueCollection.addIfNotNull("ide.eclipse.plugin.maven", preferenceAdapter.getStringPref("ide.eclipse.plugin.maven", null).getValue());
    valueCollection.addIfNotNull("ide.eclipse.plugin.gradle", preferenceAdapter.getStringPref("ide.eclipse.plugin.gradle", null).getValue());
    valueCollection.addIfNotNull("ide.eclipse.plugin.jst", preferenceAdapter.getStringPref("ide.eclipse.plugin.jst", null).getValue());
    valueCollection.addIfNotNull("ide.agent.autoswitch.reason", preferenceAdapter.getStringPref("ide.agent.autoswitch.reason", null).getValue());
    readAndAddUtcTimeString("ide.agent.autoswitch.time", valueCollection);
    readAndAddUtcTimeString("migration.ztlm-automigrated-at", valueCollection);

    return valueCollection;
  }

  /**
   * Follows the same rule as the inline time keys: the value is read as milliseconds with a
   * default of yp.a(0L) and added as UTC text only when positive.
   */
  private void readAndAddUtcTimeString(String key, ValueCollection valueCollection) {
    long timeMillis = preferenceAdapter.getLongPref(key, yp.a(0L)).getValue();
    if (timeMillis > 0) {
      valueCollection.add(key, toUtcTimeString(timeMillis));
    }
  }

  /**
   * Copies a raw preference string under the same key and skips absent ones; unlike the adapter
   * reads, no type conversion is done.
   */
  private void readAndAdd(String key, ValueCollection valueCollection) {
    String value = preferences.get(key);
    if (value != null) {
      valueCollection.add(key, value);
    }
  }

  /**
   * Overrides the parent timestamp with the daily record's date plus a fixed end-of-day UTC time,
   * so a day's report is stamped at that day's last millisecond.
   */
  public String getTimestamp() {
    return daily.getDate() +
      "T23:59:59.999Z";
  }
}
