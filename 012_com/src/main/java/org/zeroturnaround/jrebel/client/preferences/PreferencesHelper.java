/*
 * Static helpers that read and write IDE preferences through PreferencesWrapper. They record the
 * chosen startup scenario, the timestamp of the first visit to startup settings while the license
 * is valid, the time of the latest agent notification, and the time and reason of an agent
 * autoswitch.
 */
package org.zeroturnaround.jrebel.client.preferences;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class PreferencesHelper {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PreferencesHelper.class);

  public static final String IDE_STARTUP_SCENARIO_TIMESTAMP = "ide.startup-scenario.visited-timestamp";
  public static final String SEEN_FIRST_RELOAD_NOTIFICATION = "ide.hasSeenFirstReloadNotification";

  public static void updateLastAgentNotificationTimestamp() {
    PreferencesWrapper.getInstance().getLongPref("ide-protocol.latest-message", null).setValue(System.currentTimeMillis());
  }


  public static void saveIdeStartupScenario(@NotNull StartupScenario scenario) {
    StringPreference pref = PreferencesWrapper.getInstance().getStringPref("ide.startup-scenario", null);
    String currentValue = pref.getValue();
    // Writes only when the stored value differs, then always tries to record the visit timestamp.
    if (!scenario.name.equals(currentValue)) {
      log.trace("Old value of startup scenario is {}, setting it to {}", currentValue, scenario.name);
      pref.setValue(scenario.name);
    }
    saveIdeStartupSettingsVisitedWhileActivated();
  }

  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    // store it only once, first time it's called while we are activated
    LongPreference pref = PreferencesWrapper.getInstance().getLongPref(IDE_STARTUP_SCENARIO_TIMESTAMP, null);
    // If the licensing status is null or invalid nothing is stored, so a later call made while
    // activated can still record it.
    if (!pref.isPresent()) {
      LicensingStatus licenseStatus = Watcher.getLastLicensingStatus();
      if (licenseStatus != null && licenseStatus.isValid()) {
        log.debug("Storing fact that we've visited startup settings while activated");
        pref.setValue(System.currentTimeMillis());
      }
    }
  }

  public static boolean hasVisitedIdeStartupSettingsWhileActivated() {
    // True once any timestamp has been stored under the key; the stored value itself is not
    // checked.
    boolean result = PreferencesWrapper.getInstance().getLongPref(IDE_STARTUP_SCENARIO_TIMESTAMP, null).isPresent();
    log.trace("Has visited startup settings: {}", result);
    return result;
  }

  public static void updateGriffinAutoswitchPrefs(boolean reasonIde) {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    prefs.put("ide.agent.autoswitch.time", String.valueOf(System.currentTimeMillis()));
    // The time is stored as a millisecond string; true maps to "ide-jdk" and false to
    // "app-server-jdk".
    prefs.put("ide.agent.autoswitch.reason", reasonIde ? "ide-jdk" : "app-server-jdk");
  }

  public static enum StartupScenario {
    IDE("ide"), CLI("cli"), REMOTE("remote");
    /**
     * The lower-case string persisted under "ide.startup-scenario" and compared against the stored
     * value.
     */
    final String name;

    private StartupScenario(String name) {
      this.name = name;
    }
  }
}
