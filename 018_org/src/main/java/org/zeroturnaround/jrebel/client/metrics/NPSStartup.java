/*
 * Starts the NPS prompt once a usable licence status is known, and keeps the preference counters
 * that throttle it. init registers a one-shot Watcher listener and replays the last known status.
 * The first non-loading status removes the listener and runs initNPS, which checks licence age,
 * GUID, the never-show flag and NPSSender.shouldShowForGuid. If all pass, it asks the NPSShower to
 * show the notification after a subgroup delay. The UI reports back through
 * onNotificationDisplayed and onNotificationClosed, and NPSSender calls onSubmit; these update the
 * show count, its period, and the last show and close times kept in preferences.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.common.util.Clock;
import org.zeroturnaround.common.util.SystemClock;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.utils.PrettyPrint;

public final class NPSStartup {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSStartup.class);
  /**
   * Read once at class load; NPSSender uses it to pick the submission endpoint.
   */
  private static final boolean usingTestStorage = RebelConf.useTestStorage();
  /**
   * Non-null only while waiting for the first usable status; onLicenseStatusChanged clears it so
   * initNPS runs at most once per registration.
   */
  private static Watcher.Listener listener;
  private static NPSShower shower;
  private static boolean initialized = false;

  /**
   * Not final and package-visible, so code in this package can swap the time source; every time
   * read here and in NPSSender goes through it.
   */
  static Clock CLOCK = new SystemClock();
  public interface NPSShower {
    public abstract void showNotification(long delay);
  }

  public synchronized static void init(NPSShower shower) {
    // The listener and the last known status both come from Watcher, so it must be initialised
    // first or this throws IllegalStateException.
    if (!Watcher.isInitialized()) {
      throw new IllegalStateException("Watcher is not yet initialized");
    }
    if (initialized) {
      log.debug("already initialized");
      return;
    }
    // With notifications disabled nothing is registered and no prompt is ever scheduled.
    if (!JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()) {
      return;
    }
    log.trace("init - using test storage: {}", usingTestStorage);
    // Set before the listener is registered and replayed, because the replay can reach
    // rescheduleShowing, which calls shower.
    NPSStartup.shower = shower;
    listener = new Watcher.Listener() {
      public void licenseStatusChanged(LicensingStatus status) {
        log.debug("licenseStatusChanged() " + status);
        onLicenseStatusChanged(status);
      }
    };
    Watcher.listenForLicenseChange(listener);
    LicensingStatus lastKnownStatus = Watcher.getLastLicensingStatus();
    // Replays the current status so one that arrived before init is not missed.
    if (lastKnownStatus != null) {
      listener.licenseStatusChanged(lastKnownStatus);
    }
  }

  public synchronized static void onNotificationDisplayed() {
    log.debug("onNotificationDisplayed");
    // nps.showing-count is a lifetime counter, while ide.nps.show-count below is kept per period.
    prefs().getIntegerPref("nps.showing-count", 0).increment();
    prefs().getBooleanPref("nps.notification.shown", false).setValue(true);
    // Resetting before incrementing makes the first show in a new period count as 1; e.g. a stored
    // count of 3 from the last period becomes 0, then 1.
    resetShowCountIfNotForCurrentPeriod();
    incrementShowCount();
    // shouldShowForGuid reads this for its 14-day gap.
    getPrefLastShowTime().setValue(CLOCK.currentTimeMillis());
    log.debug("show_count {}", getPrefShowCount().getValue());
  }

  private static void resetShowCountIfNotForCurrentPeriod() {
    long now = CLOCK.currentTimeMillis();
    if (getPrefShowCountPeriod().getValue() != NPSSender.getCurrentPeriodStart(now)) {
      // reset count, we are in new period
      getPrefShowCount().setValue(0);
    }
  }

  private static void saveShowCountPeriod() {
    getPrefShowCountPeriod().setValue(NPSSender.getCurrentPeriodStart(CLOCK.currentTimeMillis()));
  }

  private static void incrementShowCount() {
    getPrefShowCount().increment();
    saveShowCountPeriod();
  }

  public synchronized static void onNotificationClosed() {
    int count = getPrefShowCount().getValue();
    log.debug("onNotificationClosed. show_count {}", count);

    // After two or more shows in this period, recording the close time starts the 180-day pause in
    // shouldShowForGuid. With fewer shows, or with never-show set, closing changes nothing.
    if (count >= 2 && !getPrefNeverShow().getValue()) {
      // stop showing for 6 months
      getPrefLastCloseTime().setValue(CLOCK.currentTimeMillis());
      getPrefShowCount().setValue(0);
      log.debug("user doesn't respond, stop showing for 6 months");
      return;
    }

  }

  private synchronized static void onLicenseStatusChanged(LicensingStatus status) {
    // Null and loading statuses are ignored, and the listener stays registered for the next
    // change.
    if (status == null || status.isLoading()) {
      log.debug("Ignoring license status change");
      return;
    }
    if (listener != null) {
      // Removed before initNPS, and the field nulled after it, so later status changes do nothing.
      Watcher.removeLicenseChangeListener(listener);
      initNPS(status);
      listener = null;
    }
  }

  private static boolean isDemoFlag() {
    return Boolean.getBoolean("rebel.nps.reschedule");
  }

  protected static boolean initNPS(LicensingStatus status) {
    // Demo flag skips the license checks
    if (isDemoFlag() || (status != null && status.isValid() && NPSSender.timeFromActivation(status) > TimeAmount.hours(24).toMilliseconds())) {
      return rescheduleShowing();
    } else {
      log.debug("not showing NPS because of license: " + status);
    }
    return false;
  }

  private static boolean rescheduleShowing() {
    log.debug("rescheduleShowing() ");
    String guid = prefs().getStringPref("jr_installation_guid", null).getValue();
    if (guid == null) {
      log.debug("guid is missing");
      return false;
    }
    // check if never_show already clicked
    if (getPrefNeverShow().getValue()) {
      log.debug("Never show NPS notification has been clicked, so won't show. ");
      return false;
    }
    // The demo flag skips the period and 14-day checks; on refusal, only the elapsed times are
    // logged.
    if (!isDemoFlag() && !NPSSender.shouldShowForGuid(guid, getPrefLastCloseTime().getValue(), getPrefLastShowTime().getValue())) {
      log.debug("time since last show " + PrettyPrint.duration(CLOCK.currentTimeMillis() - getPrefLastShowTime().getValue()));
      log.debug("time since last close " + PrettyPrint.duration(CLOCK.currentTimeMillis() - getPrefLastCloseTime().getValue()));
      log.debug("time since last submit " + PrettyPrint.duration(CLOCK.currentTimeMillis() - getLastSubmitTime()));
      return false;
    }
    // check subgroup and reschedule notification accordingly
    long rescheduleDelay = NPSSender.getRescheduleDelay(NPSSender.getSubGroup(guid));
    if (isDemoFlag()) {
      rescheduleDelay = 0;
    }
    log.debug("scheduled notification after {}ms", rescheduleDelay);
    shower.showNotification(rescheduleDelay);
    return true;
  }

  private static long getLastSubmitTime() {
    return prefs().getLongPref("nps.time-submitted", 0L).getValue();
  }

  protected static void onSubmit() {
    // Has the same effect as closing after two shows: a 180-day pause and a fresh show count.
    getPrefLastCloseTime().setValue(CLOCK.currentTimeMillis());
    getPrefShowCount().setValue(0);
  }

  protected static boolean isUsingTestStorage() {
    return usingTestStorage;
  }

  private static PreferencesWrapper prefs() {
    return PreferencesWrapper.getInstance();
  }

  public static BooleanPreference getPrefNeverShow() {
    // Each accessor looks its preference up by key on every call; the defaults 0 and false mean
    // "never happened".
    return prefs().getBooleanPref("ide.nps.never-show-again-clicked", false);
  }

  private static LongPreference getPrefLastCloseTime() {
    return prefs().getLongPref("ide.nps.last-close-time", 0L);
  }

  private static LongPreference getPrefLastShowTime() {
    return prefs().getLongPref("ide.nps.last-show-time", 0L);
  }

  private static IntegerPreference getPrefShowCount() {
    return prefs().getIntegerPref("ide.nps.show-count", 0);
  }

  private static LongPreference getPrefShowCountPeriod() {
    return prefs().getLongPref("ide.nps.show-count-period", 0L);
  }
}
