/*
 * Builds the "reload" statistics message. After the shared statistics fields it marks
 * reloaded=true and copies the properties that FirstReloadUtil derives from the preferences. It
 * adds the first saved redeploy time when metrics are enabled and sends a "reload.is-first"
 * track-only flag once. An anonymous PreferenceAdapterFactory reads the same preferences, so the
 * "reload.is-first.sent" flag is stored there.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.MetricsStatistics;
import org.zeroturnaround.javarebel.MetricsStatisticsFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class ReloadMessage extends StatisticsMessage {

  private final PreferenceAdapterFactory preferenceAdapter;
  private final Preferences preferences;

  public ReloadMessage(Licensing$SDKLicenseInfo info, Preferences preferences,
      UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("reload", MessageType.Reload, info, userMetadata, jRebelMetadata);
    this.preferences = preferences;
    this.preferenceAdapter = new PreferenceAdapterFactory() {
      protected Preferences getPreferences() {
        return ReloadMessage.this.preferences;
      }
    };
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("reloaded", String.valueOf(Boolean.TRUE));

    Map props = FirstReloadUtil.createPropertiesForReloadMessage(preferences);
    for (Map.Entry entry : (Set<Map.Entry>) props.entrySet()) {
      addValue((String) entry.getKey(), entry.getValue());
    }

    MetricsStatistics metricsStats = MetricsStatisticsFactory.getInstance();
    // A first-saved value of zero or below adds no key.
    if (metricsStats.isEnabled() && metricsStats.getFirstSavedRedeploy() > 0) {
      addValue("reload.first-time", StatisticsMessage.toUtcTimeString(metricsStats.getFirstSavedRedeploy()));
    }

    BooleanPreference isFirstSent = preferenceAdapter.getBooleanPref("reload.is-first.sent", false);
    // The flag is set to true before the value is added, so later checks of the same preference
    // see it as sent. Remoting licenses neither send the value nor set the flag. info is
    // dereferenced here without a null check.
    if (!isFirstSent.getValue() && !info.isLicenseSourceRemoting()) {
      isFirstSent.setValue(true);
      addTrackOnlyValue("reload.is-first", true);
    }
  }
}
