/*
 * Builds the "stats" report message for one day of usage: the constructor stores a day's metrics,
 * the container list, lifetime reload and startup totals and the preferences, and fillValues turns
 * them into key/value pairs after the parent's own values. Counts come from the daily record,
 * split into "griffin" and legacy kinds and also summed. Timing estimates are added when the first
 * container is TOMCAT. Entries from the day's properties and several helper utilities that read
 * the preferences are appended after that. fillValues also writes one preference, marking the
 * first-stats flag as sent, so calling it changes stored state.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.javarebel.tN;

import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.MetricsStatistics$Daily;
import org.zeroturnaround.javarebel.MetricsStatistics$DailyStatType;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public final class StatsMessage extends StatisticsMessage {

  /**
   * Per-day metrics source; every count, timing and property in the message is read from it, and
   * its date sets this message's timestamp.
   */
  private final MetricsStatistics$Daily daily;
  /**
   * Only the first element of the first row is ever looked at, compared against "TOMCAT".
   */
  private final String[][] usedContainers;
  private final long reloadCount;
  private final long startupCount;
  private final PreferenceAdapterFactory preferenceAdapter;
  private final Preferences preferences;

  public StatsMessage(Licensing$SDKLicenseInfo licenseInfo, MetricsStatistics$Daily daily, String[][] usedContainers,
                      long reloadCount, long startupCount, UserMetadata userMetadata, JRebelMetadata jrebelMetadata,
                      Preferences preferences) {
    super("stats", MessageType.Stats, licenseInfo, userMetadata, jrebelMetadata);

    this.daily = daily;
    this.usedContainers = usedContainers;
    this.reloadCount = reloadCount;
    this.startupCount = startupCount;
    this.preferences = preferences;
    // Wraps the same preferences object, so helpers that take a PreferenceAdapterFactory, and the
    // boolean-preference lookup at the end of fillValues, see the constructor's preferences.
    this.preferenceAdapter = new PreferenceAdapterFactory() {
      public Preferences getPreferences() {
        return preferences;
      }
    };
  }

  protected void fillValues() {
    super.fillValues();
    addValue("started", String.valueOf(Boolean.TRUE));

    // Calls the parent's getTimestamp explicitly, so this takes the parent's value rather than the
    // end-of-day value from the override below.
    addValue("stats.latest-time", super.getTimestamp());
    addValue("app-size.reloadable-classes", tN.a(daily.getStat(MetricsStatistics$DailyStatType.RELOADABLE_CLASSES)));
    addValue("app-size.max-heap-size", tN.a(daily.getStat(MetricsStatistics$DailyStatType.MAX_HEAP_SIZE)));
    addValue("app-size.max-memory-used", tN.a(daily.getStat(MetricsStatistics$DailyStatType.MAX_MEMORY_USED)));

    addValue("reload.count-griffin", tN.a(daily.getStat(MetricsStatistics$DailyStatType.RELOAD)));
    addValue("startup.count-griffin", tN.a(daily.getStat(MetricsStatistics$DailyStatType.STARTUP)));
    addValue("reload.count-legacy", tN.a(daily.getStat(MetricsStatistics$DailyStatType.LEGACY_RELOAD)));
    addValue("startup.count-legacy", tN.a(daily.getStat(MetricsStatistics$DailyStatType.LEGACY_STARTUP)));

    // Day total across both kinds: 3 current plus 2 legacy reloads gives "reload.count" 5, while
    // "reload.count-total" below is the reloadCount passed to the constructor, not derived from
    // the day.
    addValue("reload.count", tN.a(
      daily.getStat(MetricsStatistics$DailyStatType.RELOAD) +
      daily.getStat(MetricsStatistics$DailyStatType.LEGACY_RELOAD))
    );
    addValue("reload.count-total", String.valueOf(reloadCount));

    addValue("startup.count", tN.a(
      daily.getStat(MetricsStatistics$DailyStatType.STARTUP) +
      daily.getStat(MetricsStatistics$DailyStatType.LEGACY_STARTUP))
    );
    addValue("startup.count-total", String.valueOf(startupCount));

    addValue("log.agent.level", jRebelMetadata.logLevel);

    // Repeats the four per-kind day counts under dash-separated key names next to the dotted ones
    // above.
    addValue("reload-count-griffin", tN.a(daily.getStat(MetricsStatistics$DailyStatType.RELOAD)));
    addValue("startup-count-griffin", tN.a(daily.getStat(MetricsStatistics$DailyStatType.STARTUP)));
    addValue("reload-count-legacy", tN.a(daily.getStat(MetricsStatistics$DailyStatType.LEGACY_RELOAD)));
    addValue("startup-count-legacy", tN.a(daily.getStat(MetricsStatistics$DailyStatType.LEGACY_STARTUP)));

    // Timing estimates and the restarting/redeploying pattern are sent only when the container
    // list is non-empty and its first row starts with "TOMCAT"; otherwise these keys are absent.
    if (usedContainers != null && usedContainers.length > 0 && "TOMCAT".equals(usedContainers[0][0])) {
      addValue("average-time-by-deploy", tN.a(daily.getAverageTimeByDeploy()));
      addValue("average-time-by-restart", tN.a(daily.getAverageTimeByStart()));
      addValue("time-saved-by-deploy", tN.a(daily.getAverageTimeSavedByDeploy()));
      addValue("time-saved-by-restart", tN.a(daily.getAverageTimeSavedByStart()));
      addValue("development-pattern", daily.getDevelopmentPattern());
    }
    // The day's free-form properties, then the first-reload, XRebel and debugger maps, are
    // appended in that order; keys are cast to String, so each map must use String keys.
    Map prop = daily.getProperties();
    for (Iterator it = prop.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      addValue(key, value);
    }

    Map tmpMap = FirstReloadUtil.createPropertiesForStatsMessage(preferences);
    for (Iterator it = tmpMap.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      addValue(key, value);
    }

    tmpMap = XRebelUtil.getXRebelStats(preferences);
    for (Iterator it = tmpMap.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      addValue(key, value);
    }

    tmpMap = DebuggerUtil.getDebuggerStats(preferences);
    for (Iterator it = tmpMap.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      addValue(key, value);
    }

    // Each optimizer version is added only when known; a null version leaves its key out.
    String eclipseOptimizerVersion = OptimizerUtil.getEclipseOptimizerVersion();
    if (eclipseOptimizerVersion != null) {
      addValue("tools.optimizer-for-eclipse", eclipseOptimizerVersion);
    }
    String intellijOptimizerVersion = OptimizerUtil.getIntellijOptimizerVersion();
    if (intellijOptimizerVersion != null) {
      addValue("tools.optimizer-for-intellij", intellijOptimizerVersion);
    }

    // Skipped when the license source is remoting; otherwise the stored count is sent, defaulting
    // to "0" when unset.
    if (!info.isLicenseSourceRemoting()) {
      addValue("ide.projects-with-jrebel", preferences.get("ide.projects-with-jrebel", "0"));
    }

    String genBy = preferences.get("rebel-xml.generated-by");
    if (genBy != null) {
      addValue("rebel-xml.generated-by", genBy);
    }

    // Remote stats take the adapter rather than the raw preferences; both reach the same object.
    tmpMap = RemoteStatsUtil.getStats(preferenceAdapter);
    for (Iterator it = tmpMap.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      addValue(key, value);
    }

    String startupScenario = preferences.get("ide.startup-scenario");
    if (startupScenario != null) {
      addValue("ide.startup-scenario", startupScenario);
    }

    // the "stats.is-first" flag is sent only once and remembered in the preferences
    BooleanPreference sentPref = preferenceAdapter.getBooleanPref("stats.is-first.sent", false);
    // The flag is written back before the value is added, so only the first call against a
    // preferences store with a non-remoting license adds it; under a remoting license the
    // preference stays false.
    Boolean isSent = (Boolean) sentPref.getValue();
    if (!isSent && !info.isLicenseSourceRemoting()) {
      sentPref.setValue(Boolean.TRUE);
      addTrackOnlyValue("stats.is-first", true);
    }
  }

  /**
   * When daily comes from DailyStats its date is a UTC yyyy-MM-dd string, so appending
   * "T23:59:59.999Z" gives an ISO-8601 instant at the last millisecond of that day.
   */
  public String getTimestamp() {
    return daily.getDate() + "T23:59:59.999Z";
  }

}
