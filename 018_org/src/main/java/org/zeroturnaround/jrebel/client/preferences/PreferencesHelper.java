/*
 * Records IDE-side facts in the shared preference store: when the agent last sent a message, which
 * startup scenario the user picked, and whether startup settings were visited while the license
 * was valid. Each method fetches a typed preference from the PreferencesWrapper singleton by key
 * and reads or writes it. saveIdeStartupScenario also tries to store the visit timestamp, which is
 * the flag that hasVisitedIdeStartupSettingsWhileActivated later reads.
 */
package org.zeroturnaround.jrebel.client.preferences;

import org.jetbrains.annotations.NotNull;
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

  /**
   * The name field, not the constant's name, is the string stored under the startup-scenario key;
   * for example, REMOTE is stored as remote.
   */
  public static enum StartupScenario {
    IDE("ide"),
    CLI("cli"),
    REMOTE("remote");

    final String name;

    private StartupScenario(String name) {
      this.name = name;
    }
  }

  public static void updateLastAgentNotificationTimestamp(){
    LongPreference lastReceived = PreferencesWrapper.getInstance().getLongPref("ide-protocol.latest-message", null);
    // Overwritten on every call with the current time in milliseconds, so only the most recent
    // call is kept.
    lastReceived.setValue(System.currentTimeMillis());
  }


  public static void saveIdeStartupScenario(@NotNull StartupScenario scenario) {
    StringPreference pref = PreferencesWrapper.getInstance().getStringPref("ide.startup-scenario", null);
    String currentValue = pref.getValue();
    // Writes only when the value changes, so picking the stored scenario again leaves it
    // untouched; the visit timestamp below is still attempted on every call.
    if (!scenario.name.equals(currentValue)) {
      log.trace("Old value of startup scenario is {}, setting it to {}", currentValue, scenario.name);
      pref.setValue(scenario.name);
    }
    saveIdeStartupSettingsVisitedWhileActivated();
  }

  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    LongPreference pref = PreferencesWrapper.getInstance().getLongPref(IDE_STARTUP_SCENARIO_TIMESTAMP, null);
    // Write-once: after the first stored timestamp, later calls change nothing. It is stored only
    // when a last licensing status exists and is valid, so visits with no status or an invalid one
    // leave the flag unset.
    if (!pref.isPresent()) {
      LicensingStatus licenseStatus = Watcher.getLastLicensingStatus();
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

}
