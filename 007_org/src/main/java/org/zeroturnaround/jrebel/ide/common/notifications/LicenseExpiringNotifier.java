/*
 * Warns the user, at most twice, that a license with an end date and no license server is about to
 * expire. init subscribes to license changes and calls reset right away. reset cancels any timer,
 * clears the stored marker when a valid license follows a valid one, and may start a daemon timer
 * that calls show after one minute and then daily. show works out the whole days left and, inside
 * the trial or commercial window, checks a preference that moves from absent to a timestamp to
 * DONE. So the warning appears once, again a day or more later, and then not again until reset
 * clears it.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class LicenseExpiringNotifier {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseExpiringNotifier.class);

  /**
   * Windows are inclusive: a commercial license warns from 5 days left down to 0, a trial from 3.
   */
  private static final int NOTIFY_DAYS_BEFORE_COMMERCIAL_LICENSE_EXPIRES = 5;
  private static final int NOTIFY_DAYS_BEFORE_TRIAL_LICENSE_EXPIRES = 3;
  private static final int DAYS_BETWEEN_NOTIFICATIONS = 1;

  private static final String NOTIFICATION_LAST_TIME = "ide.notifications.licenseExpire.lastTime";
  private static final String NOTIFICATION_DONE = "DONE";

  /**
   * Validity of the status seen by the previous reset; it starts false, so the first reset never
   * clears the marker.
   */
  private boolean isLastLicenseValid;

  private Timer timer;

  public void init() {
    Watcher.listenForLicenseChange(licensingStatus -> reset(Watcher.getLastLicensingStatus()));
    reset(Watcher.getLastLicensingStatus());
  }

  void reset(LicensingStatus licenseStatus) {
    log.debug("Reset - lastLicense {} | license = {}", isLastLicenseValid, licenseStatus);
    stopTimer();

    // Clearing only when both the old and the new status are valid restarts the two-warning cycle
    // after a change between valid licenses.
    if (isLastLicenseValid && licenseStatus.isValid()) {
      log.debug("Resetting LicenseExpiringNotification preferences");
      PreferencesWrapper.getInstance().getPrefs().remove(NOTIFICATION_LAST_TIME);
    }

    // Same conditions that show checks, so the timer runs only when show could warn.
    if (licenseStatus.hasValidLicenseType() && !licenseStatus.hasServerLicense() && licenseHasExpirationDate(licenseStatus)) {
      startTimer();
    }

    // Updated after the checks so the next reset compares against this status.
    isLastLicenseValid = licenseStatus.isValid();
  }

  @Nullable
  String show(LicensingStatus licenseStatus) {
    log.debug("LicenseExpiringNotifier show {}", licenseStatus);
    if (licenseStatus.hasValidLicenseType() && !licenseStatus.hasServerLicense() && licenseHasExpirationDate(licenseStatus)) {
      return checkLicenseExpirationDateAndShowPopupIfNeeded(licenseStatus);
    }
    return null;
  }

  private boolean licenseHasExpirationDate(LicensingStatus licenseStatus) {
    return licenseStatus.license.getValidUntil() != null;
  }

  @Nullable
  private String checkLicenseExpirationDateAndShowPopupIfNeeded(LicensingStatus licenseStatus) {
    if (licenseStatus == null || !licenseStatus.isValid()) {
      return null;
    }

    int daysLeft = getDaysLeftBeforeExpiration(licenseStatus);

    if (isWithinNotifyRange(daysLeft, licenseStatus.isEvaluation()) && shouldShowNotification()) {
      return showLicenseAboutToExpirePopup(daysLeft, licenseStatus.isEvaluation());
    }

    return null;
  }

  private boolean isWithinNotifyRange(int daysLeft, boolean isEval) {
    log.debug("isWithinNotifyRange - days left {} - is Evaluation {}", daysLeft, isEval);
    // For example, a trial with 3 days left is in range but one with 4 is not. A commercial
    // license with 5 days left is in range, and negative values are never in range.
    return daysLeft >= 0 && daysLeft <= (isEval ? NOTIFY_DAYS_BEFORE_TRIAL_LICENSE_EXPIRES : NOTIFY_DAYS_BEFORE_COMMERCIAL_LICENSE_EXPIRES);
  }

  private boolean shouldShowNotification() {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    String notificationLastTime = prefs.get(NOTIFICATION_LAST_TIME);

    // First warning: the current time is stored so the second one can be spaced from it.
    if (notificationLastTime == null) {
      prefs.put(NOTIFICATION_LAST_TIME, String.valueOf(getNow()));
      log.debug("Show LicenseExpiringNotification nr 1 ({})", getNow());
      return true;
    }

    if (NOTIFICATION_DONE.equals(notificationLastTime)) {
      log.debug("Skipping LicenseExpiringNotification - shown twice ", notificationLastTime);
      return false;
    }

    // Negating the days-from-now of a past timestamp gives elapsed days. Stored 30 hours ago gives
    // 1, so the warning shows and DONE is stored; stored 20 hours ago gives 0, so it is skipped. A
    // value that is neither numeric nor DONE is skipped every time.
    if (StringUtils.isNumeric(notificationLastTime) && -getDaysFromNow(Long.valueOf(notificationLastTime)) >= DAYS_BETWEEN_NOTIFICATIONS) {
      prefs.put(NOTIFICATION_LAST_TIME, NOTIFICATION_DONE);
      log.debug("Show LicenseExpiringNotification nr 2 ({})", getNow());
      return true;
    }

    log.debug("Skipping LicenseExpiringNotification - shown once (last: {})", notificationLastTime);
    return false;
  }

  private int getDaysLeftBeforeExpiration(LicensingStatus licenseStatus) {
    return getDaysFromNow(licenseStatus.license.getValidUntil().getTimeInMillis());
  }

  private int getDaysFromNow(long timestamp) {
    // toDays truncates toward zero: 2 days 23 hours ahead gives 2, and 10 hours past gives 0,
    // which still counts as in range and reads as today.
    return (int) TimeUnit.MILLISECONDS.toDays(timestamp - getNow());
  }

  long getNow() {
    return System.currentTimeMillis();
  }

  @Nullable
  private String showLicenseAboutToExpirePopup(int daysLeft, boolean isEval) {
    // For example, 0 days gives "JRebel trial will expire today" and 1 gives "JRebel license will
    // expire in 1 day".
    String title = String.format("JRebel %s will expire %s", isEval ? "trial" : "license", daysLeft == 0 ? "today" : "in " + daysLeft + (daysLeft > 1 ? " days" : " day"));
    // The second anchor's href is a Command value rather than a URL.
    String message = "<a href=\"" + WebLink.JREBEL_RENEW_LICENSE + "\">Renew</a> or <a href=\"" + Command.OPEN_LICENSE_ACTIVATION_ENTER_LICENSE + "\">enter license.</a>";

    return UserNotifications.getInstance()
      .startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
      .setMessage(new HtmlMessageProducer(title, message))
      .send();
  }

  /**
   * Reads the latest licensing status each time it runs, not the one from when the timer was
   * started.
   */
  private class LicenseExpiringTask extends TimerTask {
    private final LicenseExpiringNotifier notifier;

    LicenseExpiringTask(LicenseExpiringNotifier notifier) {
      this.notifier = notifier;
    }

    @Override
    public void run() {
      LicensingStatus lastLicensingStatus = Watcher.getLastLicensingStatus();
      notifier.show(lastLicensingStatus);
    }
  }

  private void startTimer() {
    // Daemon thread, so the timer does not keep the JVM alive; reset always cancels any earlier
    // timer before this runs.
    timer = new Timer("rebel-license-expiring-notification", true);
    timer.scheduleAtFixedRate(new LicenseExpiringTask(this), TimeUnit.MINUTES.toMillis(1), TimeUnit.DAYS.toMillis(1));
  }

  private void stopTimer() {
    // Cancelling and clearing the field keeps repeated resets from leaving older timers running.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
}
