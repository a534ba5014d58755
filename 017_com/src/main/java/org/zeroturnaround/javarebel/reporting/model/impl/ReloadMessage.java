/*
 * Builds a reload report from the inherited statistics plus reload-specific values taken from the
 * statistics and a preferences store. Loading values has a side effect: it may set a stored flag
 * so that the first-reload marker is sent at most once per preferences store.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage.ValueCollection;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ReloadMessage extends StatisticsMessage {

  private final PreferenceAdapterFactory preferenceAdapter;
  private final Preferences preferences;

  public ReloadMessage(SDKLicenseInfo info, Preferences preferences, UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata, MetricsStatistics statistics) {
    super(MessageType.Reload, info, userMetadata, jRebelMetadata, statistics);
    this.preferences = preferences;
    // The adapter exposes the same preferences as typed preferences, which are used below to read
    // and write the first-reload flag.
    this.preferenceAdapter = new PreferenceAdapterFactory() {
      public Preferences getPrefs() {
        return preferences;
      }
    };
  }

  @Override
  protected ValueCollection loadValues() {
    return ValueCollection.merge(super.loadValues(), reloadValues());
  }

  private ValueCollection reloadValues() {
    ValueCollection values = new ValueCollection();
    // marks the message as a reload
    values.add("reloaded", String.valueOf(true));

    for (Map.Entry<String, Object> entry : FirstReloadUtil.createPropertiesForReloadMessage(statistics, preferences).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    // Only a positive time is formatted; zero or less adds no reload.first-time entry.
    if (statistics.getFirstSavedRedeploy() > 0) {
      values.add("reload.first-time", toUtcTimeString(statistics.getFirstSavedRedeploy()));
    }

    BooleanPreference firstReloadLoggedPref = preferenceAdapter.getBooleanPref("reload.is-first.sent", false);
    // The flag is set before the marker is added, so later messages using the same preferences
    // skip it. With a remoting license source, nothing is marked or stored.
    if (!firstReloadLoggedPref.getValue() && !info.isLicenseSourceRemoting()) {
      firstReloadLoggedPref.setValue(true);
      values.addTrackOnly("reload.is-first", true);
    }

    return values;
  }

}
