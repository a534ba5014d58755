/*
 * Decides once per session whether to schedule the rating prompt, and keeps the preference
 * counters that drive that decision. init either checks the current licensing status right away or
 * waits, through a one-shot Watcher listener, for a status that is no longer loading. initNPS then
 * requires a valid license active for more than a day, and rescheduleShowing applies the guid,
 * never-show and timing checks before handing a delay to the NPSShower. The UI callbacks
 * onNotificationDisplayed and onNotificationClosed update the show count, the show and close
 * times, and the period those counts belong to.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.util.Clock;
import org.zeroturnaround.common.util.PrettyPrint;
import org.zeroturnaround.common.util.SystemClock;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public final class NPSStartup {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSStartup.class);
  /**
   * Read once at class load, and used by NPSSender to pick the endpoint.
   */
  private static final boolean usingTestStorage = RebelConf.useTestStorage();

  public interface NPSShower {
    void showNotification(long delay);
  }

  /**
   * Non-null only while waiting for a settled license status; onLicenseStatusChanged uses it as a
   * one-shot guard.
   */
  private static Watcher.Listener listener;
  private static NPSShower shower;
  private static boolean initialized = false;

  /**
   * Shared time source for both classes, so every elapsed-time check reads the same clock.
   */
  static Clock CLOCK = new SystemClock();

  /**
   * Runs at most once after it succeeds. If notifications are disabled, it returns before setting
   * initialized, so a later call can still initialize.
   */
  public synchronized static void init(NPSShower shower) {
    if (initialized) {
      log.debug("already initialized");
      return;
    }
    if (!JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()) {
      return;
    }
    initialized = true;

    log.trace("init - using test storage: {}", usingTestStorage);

    NPSStartup.shower = shower;

    LicensingStatus licensingStatus = Watcher.getLastLicensingStatus();
    // A missing or loading status cannot be judged yet, so the decision waits for the listener.
    if (licensingStatus == null || licensingStatus.isLoading()) {
      listener = new Watcher.Listener() {

        @Override
        public void licenseStatusChanged(LicensingStatus status) {
          log.debug("licenseStatusChanged() " + status);
          onLicenseStatusChanged(status);
        }
      };
      Watcher.listenForLicenseChange(listener);
    } else {
      initNPS(licensingStatus);
    }
  }

  /**
   * Called by the UI after showing the prompt. Order matters: the per-period count is reset if its
   * period is stale, incremented, and then stamped with the current period.
   */
  public synchronized static void onNotificationDisplayed() {
    log.debug("onNotificationDisplayed");

    // Lifetime counter that is never reset here; NPSSender reports it. It is separate from the
    // per-period "ide.nps.show-count".
    prefs().getIntegerPref("nps.showing-count", 0).increment();
    prefs().getBooleanPref("nps.notification.shown", false).setValue(true);

    resetShowCountIfNotForCurrentPeriod();
    incrementShowCount();

    getPrefLastShowTime().setValue(CLOCK.currentTimeMillis());
    log.debug("show_count {}", getPrefShowCount().getValue());
  }

  /**
   * Compares the stored period start with the current one. For example, a count of 3 stamped for
   * an earlier period drops to 0, and the next increment makes it 1.
   */
  private static void resetShowCountIfNotForCurrentPeriod() {
    long now = CLOCK.currentTimeMillis();
    // show count is only for one period
    // if we are in new period then begin again
    if (getPrefShowCountPeriod().getValue() != DayInPeriod.getCurrentPeriod(now).periodStartMillis) {
      getPrefShowCount().setValue(0);
    }
  }

  private static void saveShowCountPeriod() {
    getPrefShowCountPeriod().setValue(DayInPeriod.getCurrentPeriod(CLOCK.currentTimeMillis()).periodStartMillis);
  }

  /**
   * Re-stamps the period after each increment, so the count and its period stay paired.
   */
  private static void incrementShowCount() {
    getPrefShowCount().increment();
    saveShowCountPeriod();
  }

  /**
   * Closing a prompt counts as declining only after it has been shown at least twice in the
   * period, and only when "never show" has not been chosen. Recording the close time then blocks
   * prompts for 180 days through shouldShowForGuid.
   */
  public synchronized static void onNotificationClosed() {
    int count = getPrefShowCount().getValue();
    log.debug("onNotificationClosed. show_count {}", count);
    if (count >= 2 && !getPrefNeverShow().getValue()) {
      // close button is interpreted as "i don't wish to answer"
      // record close time and reset show count
      // to not reshow it in current period
      getPrefLastCloseTime().setValue(CLOCK.currentTimeMillis());
      getPrefShowCount().setValue(0);
      log.debug("user doesn't respond, stop showing for 6 months");
    }
  }

  /**
   * Ignores loading or null statuses and keeps listening. The first settled status removes the
   * listener and runs initNPS; clearing listener afterwards makes any later event a no-op.
   */
  private synchronized static void onLicenseStatusChanged(LicensingStatus status) {
    if (status == null || status.isLoading()) {
      log.debug("Ignoring license status change");
      return;
    }

    if (listener != null) {
      Watcher.removeLicenseChangeListener(listener);

      initNPS(status);

      listener = null;
    }
  }

  /**
   * timeFromActivation may write the first-activation preference as a side effect. A license
   * active for 24 hours or less returns false without scheduling anything.
   */
  static boolean initNPS(LicensingStatus status) {
    if (status == null || !status.isValid() || NPSSender.timeFromActivation(status) <= TimeUnit.DAYS.toMillis(1)) {
      log.debug("not showing NPS because of license: " + status);
      return false;
    }
    return rescheduleShowing();
  }

  /**
   * Returns true only when the prompt was actually handed to the shower. The guid check comes
   * first, then the never-show flag, then the timing gates.
   */
  private static boolean rescheduleShowing() {
    log.debug("rescheduleShowing() ");

    String guid = JRebelLicensing.getInstance().getGuid();
    if (guid == null) {
      log.debug("guid is missing");
      return false;
    }

    if (getPrefNeverShow().getValue()) {
      log.debug("Never show NPS notification has been clicked, so won't show. ");
      return false;
    }

    // The last close time is passed as lastSubmitTime; onSubmit also sets it, so it covers both
    // submits and declined closes.
    if (!NPSSender.shouldShowForGuid(guid, getPrefLastCloseTime().getValue(), getPrefLastShowTime().getValue())) {
      log.debug("time since last show " + PrettyPrint.duration(CLOCK.currentTimeMillis() - getPrefLastShowTime().getValue()));
      log.debug("time since last close " + PrettyPrint.duration(CLOCK.currentTimeMillis() - getPrefLastCloseTime().getValue()));
      log.debug("time since last submit " + PrettyPrint.duration(CLOCK.currentTimeMillis() - getLastSubmitTime()));
      return false;
    }

    long rescheduleDelay = NPSSender.getRescheduleDelay();
    log.debug("scheduled notification after {}ms", rescheduleDelay);
    // Relies on init having stored a shower; every path into this method goes through init.
    shower.showNotification(rescheduleDelay);
    return true;
  }

  private static long getLastSubmitTime() {
    return prefs().getLongPref("nps.time-submitted", 0L).getValue();
  }

  /**
   * Sets the same close time and show-count reset as a declined close, which starts the 180-day
   * quiet period.
   */
  static void onSubmit() {
    getPrefLastCloseTime().setValue(CLOCK.currentTimeMillis());
    getPrefShowCount().setValue(0);
  }

  static boolean isUsingTestStorage() {
    return usingTestStorage;
  }

  private static PreferencesWrapper prefs() {
    return PreferencesWrapper.getInstance();
  }

  /**
   * Public so UI code can set the flag; rescheduleShowing refuses to schedule once it is true.
   */
  public static BooleanPreference getPrefNeverShow() {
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
