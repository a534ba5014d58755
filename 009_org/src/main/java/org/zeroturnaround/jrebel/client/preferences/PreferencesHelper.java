/*
 * Static helpers that read and write client preferences through the shared PreferencesWrapper:
 * timestamps for agent notifications and for visiting the startup settings, the chosen startup
 * scenario, the agent autoswitch time and reason, and proxy settings. saveIdeStartupScenario
 * writes the scenario only when it differs from the stored one, then hands off to the visit
 * recorder. The visit recorder stores a timestamp only once, and only while the last licensing
 * status is valid. hasVisitedIdeStartupSettingsWhileActivated reports whether that timestamp
 * exists.
 */
package org.zeroturnaround.jrebel.client.preferences;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Helpers for JRebel client preferences.
 */
public class PreferencesHelper {
  /**
   * Safe at class-load time: getInstance hands back a fallback wrapper when no adapter is set yet.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PreferencesHelper.class);

  /**
   * Key shared by the save and query methods below; only its presence matters, not the stored
   * time.
   */
  public static final String IDE_STARTUP_SCENARIO_TIMESTAMP = "ide.startup-scenario.visited-timestamp";
  public static final String SEEN_FIRST_RELOAD_NOTIFICATION = "ide.hasSeenFirstReloadNotification";

  public static void updateLastAgentNotificationTimestamp() {
    PreferencesWrapper.getInstance().getLongPref("ide-protocol.latest-message", null).setValue(System.currentTimeMillis());
  }

  public static enum StartupScenario {
    IDE("ide"), CLI("cli"), REMOTE("remote");

    /**
     * The string stored under the preference and compared against it.
     */
    final String name;

    private StartupScenario(String name) {
      this.name = name;
    }
  }

  public static void saveIdeStartupScenario(@NotNull StartupScenario scenario) {
    StringPreference pref = PreferencesWrapper.getInstance().getStringPref("ide.startup-scenario", null);
    String currentValue = pref.getValue();
    // A null current value (never stored) also differs, so the first call always writes. For
    // example, stored "cli" with IDE writes "ide".
    if (! scenario.name.equals(currentValue)) {
      log.trace("Old value of startup scenario is {}, setting it to {}", currentValue, scenario.name);
      pref.setValue(scenario.name);
    }
    // Runs whether or not the scenario changed, so a visit can still be recorded on a later call
    // once licensing becomes valid.
    saveIdeStartupSettingsVisitedWhileActivated();
  }

  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    LongPreference pref = PreferencesWrapper.getInstance().getLongPref(PreferencesHelper.IDE_STARTUP_SCENARIO_TIMESTAMP, null);
    // Only the first qualifying visit is kept; later calls leave the stored time unchanged.
    if (! pref.isPresent()) {
      LicensingStatus licenseStatus = Watcher.getLastLicensingStatus();
      // A null status (none seen yet) or an invalid one stores nothing, leaving a later call free
      // to record it.
      if (licenseStatus != null && licenseStatus.isValid()) {
        log.debug("Storing fact that we've visited startup settings while activated");
        pref.setValue(System.currentTimeMillis());
      }
    }
  }

  public static boolean hasVisitedIdeStartupSettingsWhileActivated() {
    boolean result = PreferencesWrapper.getInstance().getLongPref(IDE_STARTUP_SCENARIO_TIMESTAMP, null).isPresent();
    log.trace("Has visited startup settings: {}", result);
    return result;
  }

  public static void updateGriffinAutoswitchPrefs(boolean reasonIde) {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    prefs.put("ide.agent.autoswitch.time", String.valueOf(System.currentTimeMillis()));
    // Time is stored as the decimal string of epoch milliseconds; false gives "app-server-jdk".
    prefs.put("ide.agent.autoswitch.reason", reasonIde ? "ide-jdk" : "app-server-jdk");
  }

  public static void saveProxySettings(ProxySettings proxySettings) {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    // A null argument is replaced by settings built from nulls and -1, so the stored proxy keys
    // are overwritten rather than left as they were.
    if (proxySettings == null) {
      proxySettings = new ProxySettings(null, -1, null, (String)null);
    }

    // The four writes are gathered and applied to prefs through a single run call.
    PreferencesTransaction tx = new PreferencesTransaction();
    tx.put("http.proxyHost", proxySettings.proxyHost);
    tx.putLong("http.proxyPort", proxySettings.proxyPort);
    tx.put("http.proxyUser", proxySettings.proxyUser);
    tx.put("http.proxyPassword", proxySettings.proxyPassword);
    prefs.run(tx);
  }
}
