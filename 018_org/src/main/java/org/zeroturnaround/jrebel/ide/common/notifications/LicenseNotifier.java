/*
 * Turns licensing status changes into IDE notifications: each status reported by Watcher is
 * checked in a fixed order of cases (expired trial, expired license, activation message, server
 * connection failure, server error, missing license) and the first match becomes either a
 * recurring or a one-shot notification. Finished activations are compared with the last reported
 * status to pick a follow-up message. The single instance is created by init and cleared by
 * dispose. All sending goes through schedule, which holds back the newest notification while
 * suspendNewNotifications is in effect and sends it when resumeNewNotifications is called.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class LicenseNotifier implements Watcher.Listener, JRebelLicensing.ActivationFinishedListener {

  /**
   * Holds the one live notifier; it is null before init and after dispose, and getInstance reads
   * it.
   */
  private static final AtomicReference<LicenseNotifier> instance = new AtomicReference<LicenseNotifier>();

  /**
   * Last status passed to licenseStatusChanged, loading statuses included; onActivationFinished
   * uses it as the baseline for LicenseChangeTracker.
   */
  private LicensingStatus previousLicenseStatus;

  /**
   * Condition attached to the newest recurring invalid-license notification;
   * dismissPreviousNotification replaces it each time one is scheduled.
   */
  private InvalidLicenseNotificationCondition invalidLicenseNotificationCondition;
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseNotifier.class);

  private final IDEContextType iDEContextType;
  private final UserNotifications userNotifications;

  /**
   * Static, so suspension applies to the whole class; while true, schedule stores builders in
   * suspendedNotificationBuilder instead of sending them.
   */
  private static volatile boolean shouldSuspendNewNotifications = false;
  /**
   * At most one held-back notification: each suspended schedule call overwrites it, so only the
   * latest survives to resumeNewNotifications.
   */
  private static Notification.Builder suspendedNotificationBuilder;

  private LicenseNotifier(IDEContextType iDEContextType, UserNotifications userNotifications) {
    this.iDEContextType = iDEContextType;
    this.userNotifications = userNotifications;
  }

  public static void init(@NotNull IDEContextType iDEContextType, @NotNull LicensingGetter licensingGetter,
      @NotNull List<Watcher.Listener> listeners) {
    init(iDEContextType, licensingGetter, UserNotifications.getInstance(), listeners);
  }

  public static void init(@NotNull IDEContextType iDEContextType, @NotNull LicensingGetter licensingGetter) {
    init(iDEContextType, licensingGetter, UserNotifications.getInstance(), new ArrayList<Watcher.Listener>());
  }

  /**
   * The first caller to win compareAndSet becomes the instance and registers it with Watcher ahead
   * of the extra listeners, then adds it as an activation listener. Any later call is ignored
   * until dispose clears the reference. The outer null check only skips the compareAndSet, which
   * still decides the outcome when two calls race.
   */
  private static void init(@NotNull LicenseNotifier licenseNotifierInstance, @NotNull LicensingGetter licensingGetter,
                           @NotNull List<Watcher.Listener> listeners) {
    if (instance.get() == null) {
      if (instance.compareAndSet(null, licenseNotifierInstance)) {
        List<Watcher.Listener> licenseChangeListeners = new ArrayList<Watcher.Listener>();
        licenseChangeListeners.add(licenseNotifierInstance);
        licenseChangeListeners.addAll(listeners);
        Watcher.init(licensingGetter, licenseChangeListeners);
        JRebelLicensing.addActivationFinishedListener(licenseNotifierInstance);
      }
    }
  }

  /**
   * Lets the caller supply the UserNotifications instance instead of the shared one; the two
   * public overloads route through here.
   */
  static void init(@NotNull IDEContextType iDEContextType, @NotNull LicensingGetter licensingGetter,
      @NotNull UserNotifications userNotifications, @NotNull List<Watcher.Listener> listeners) {
    init(new LicenseNotifier(iDEContextType, userNotifications), licensingGetter, listeners);
  }

  @Override
  public void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("LicenseNotifier.licenseStatusChanged");
    log.trace("preferred license: " + JRebelConfiguration.getDefault().preferredLicense().getValue());
    LicenseUtils.traceLog(newStatus);
    // Stored before the loading check, so a loading status still becomes the baseline for a later
    // onActivationFinished.
    previousLicenseStatus = newStatus;
    if (newStatus.isLoading()) {
      log.trace("Ignoring status change");
      return;
    }

    // The branches are exclusive and checked in order, so an expired trial wins over any
    // activation message or error on the same status. The href values such as
    // openLicenseActivationEnterLicense are plain action names, not web addresses.
    if (LicenseUtils.isExpiredTrial(newStatus)) {
      scheduleInvalidLicenseNotification(Level.WARNING, "JRebel Trial has ended",
          "Oh man, your redeploys have returned. <br> <a href=\"" + WebLink.getJrebelExtendTrialLink(newStatus) + "\">"
              + "Contact us" + "</a> or <a href=\"" + "openLicenseActivationEnterLicense" + "\">"
              + "enter a license.</a>");
    } else if (LicenseUtils.isExpiredNonTrial(newStatus)) {
      scheduleInvalidLicenseNotification(Level.WARNING, "JRebel license has expired",
          "<a href=\"" + WebLink.JREBEL_RENEW_LICENSE + "\">Renew</a>" + " or <a href=\"" + "openLicenseActivationEnterLicense" + "\">"
              + "enter license.</a>");
    } else if (newStatus.hasActivationStatus()) {
      ActivationStatus as = newStatus.getActivationStatus();
      String message = as.getMessage();

      // A timeout gets a link to reopen the activation dialog. Timeouts and failed confirmation
      // emails are shown at ERROR level and every other activation message at INFO.
      if (as.isTimeout()) {
        message += " <br><a href=\"" + "openLicenseActivationEnterLicense" + "\">Open activation dialog." + "</a>";
      }
      scheduleInvalidLicenseNotification(as.isTimeout() || as.isConfirmationEmailFailed() ? Level.ERROR : Level.INFO, "JRebel", message);
    } else if (LicenseUtils.isLicenseServerConnectionFailure(newStatus)) {
      createSingleNotification(Level.ERROR, "Can't connect to JRebel License Server", "Tip: You can <a href=\""
          + WebLink.getOfflineLicenseServerLink(iDEContextType) + "\">acquire an offline license.</a>");
    } else if (showErrorToUser(newStatus)) {
      createSingleNotification(Level.ERROR, "JRebel License Server license failure", newStatus.error);
    } else if (LicenseUtils.isMissing(newStatus)) {
      String message;
      // Only the Eclipse context gets the extra video link in the message.
      if (IDEContextType.ECLIPSE.equals(iDEContextType)) {
        message = "<a href=\"" + WebLink.JREBEL_DEMO_VIDEO_ECLIPSE + "\">Watch a JRebel video</a>"
            + " or <a href=\"" + "openLicenseActivation" + "\">Activate your Trial.</a>";
      } else {
        message = "<a href=\"" + "openLicenseActivation" + "\">Activate your JRebel Trial.</a>";
      }
      scheduleInvalidLicenseNotification(Level.INFO, "Get started with JRebel", message);
    }
  }

  @Override
  public void onActivationFinished(LicensingStatus licensingStatus) {
    if (previousLicenseStatus == null) {
      log.info("Activation finished before previous state has been determined");
    }

    // The tracker compares the new status with previousLicenseStatus, which may still be null if
    // no status change has arrived yet.
    LicenseChangeTracker licenseTracker = new LicenseChangeTracker(previousLicenseStatus);
    licenseTracker.compareToInitialLicenseStatus(licensingStatus);
    // Standalone contexts get no follow-up message. In the NetBeans, IDEA and Eclipse contexts a
    // valid status always leads to the startup-settings prompt, so the tracker-based messages
    // below are reached only for other contexts or for a status that is not valid.
    if (IDEContextType.STANDALONE.equals(iDEContextType)) {
      return;
    } else if ((IDEContextType.NETBEANS.equals(iDEContextType) || IDEContextType.IDEA.equals(iDEContextType) || IDEContextType.ECLIPSE
        .equals(iDEContextType)) && licensingStatus.isValid()) {
      sendVerifyStartupSettingsNotification();
    } else if (licenseTracker.isTrialActivated() || licenseTracker.isLicenseActivatedForFirstTime()) {
      getInstance()
          .scheduleSuccessfulActivationNotification("Next: <a href=\"" + WebLink.getWhatNextLink(iDEContextType)
              + "\">Run application server with JRebel agent.</a>");
    } else if (licenseTracker.isLicenseRenewed()) {
      getInstance()
          .scheduleSuccessfulActivationNotification("Thanks for being our customer. You rock!");
    }
  }

  /**
   * Must run between init and dispose, because it goes through getInstance. The condition is
   * checked when the notification is due to show, not here.
   */
  public static void sendVerifyStartupSettingsNotification() {
    final String message = "Next: Verify your <a href=\"#options\">JRebel startup settings.</a>";
    UserNotificationCondition condition = new UserNotificationCondition() {
      @Override
      public boolean isNotificationValid(UserNotifications source, Notification notification) {
        // Once the visited flag is set, the prompt is never shown again.
        if (PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated()) {
          return false;
        }

        LicensingStatus lastLicensingStatus = Watcher.getLastLicensingStatus();
        if (lastLicensingStatus == null || !lastLicensingStatus.isValid()) {
          log.warn("Can't show VerifyStartupSettings as license is not valid");
          return false;
        } else {
          try {
            IntegerPreference integerPref = PreferencesWrapper.getInstance()
                .getIntegerPref("ide.remote.sync-count-total", 0);
            // A remote sync total above zero, like a redeploy count above zero below, saves the
            // visited flag, so later checks return false at the first test without reading stats
            // again.
            if (integerPref.getValue() > 0) {
              // Remote sync has already been used, so the notification is skipped.
              PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
              return false;
            }
            // Reads redeploy statistics from the user home directory; any failure while reading
            // lets the prompt show.
            MetricsStatisticsImpl statistics = new MetricsStatisticsImpl(JRebelCommon.getUserHomeDir(), false);
            if (statistics.getTotalRedeployCount() > 0) {
              PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
              return false;
            } else {
              return true;
            }
          } catch (Exception e) {
            log.error("Failed to look up existing stats", e);
            // Let the notification show
            return true;
          }
        }
      }
    };
    getInstance()
        .scheduleSuccessfulActivationNotification(message, condition);
  }

  private void scheduleSuccessfulActivationNotification(String message) {
    scheduleSuccessfulActivationNotification(message, null);
  }

  private void scheduleSuccessfulActivationNotification(String message, UserNotificationCondition condition) {
    createSingleNotification(Level.INFO, "JRebel activated", message, condition);
  }

  /**
   * Errors are surfaced only when the preferredLicense setting equals 1; an unset (null) value
   * suppresses them.
   */
  private boolean showErrorToUser(LicensingStatus newStatus) {
    Integer preferredLicense = JRebelConfiguration.getDefault().preferredLicense().getValue();
    boolean isLSLicense = preferredLicense != null && preferredLicense.equals(1);
    return newStatus.hasError() && isLSLicense;
  }

  public static void suspendNewNotifications() {
    log.info("suspendNewNotifications");
    shouldSuspendNewNotifications = true;
  }

  /**
   * Reads and clears the held-back builder and ends suspension in one step under the class lock,
   * so a resume cannot take the same builder twice.
   */
  private static synchronized Notification.Builder stopAndPopSuspendedNotification() {
    final Notification.Builder suspendedBuilder = suspendedNotificationBuilder;
    suspendedNotificationBuilder = null;
    shouldSuspendNewNotifications = false;
    return suspendedBuilder;
  }

  public static void resumeNewNotifications() {
    log.info("resumeNewNotifications");
    // The builder is sent after the class lock is released.
    final Notification.Builder suspendedBuilder = stopAndPopSuspendedNotification();
    if (suspendedBuilder != null) {
      suspendedBuilder.send();
    }
  }

  /**
   * Keeps a recurring notification alive only while both its flag is set and the current licensing
   * status is not valid. A newer notification clears the flag, and so does a license becoming
   * valid, so the older notification stops being shown.
   */
  private static class InvalidLicenseNotificationCondition implements UserNotificationCondition {

    /**
     * Volatile so that clearing it in dismissPreviousNotification is seen by the thread that
     * evaluates the condition.
     */
    volatile boolean keepNotification = true;

    @Override
    public boolean isNotificationValid(UserNotifications source, Notification notification) {
      return keepNotification && !JRebelLicensing.getInstance().getLicensingStatus().isValid();
    }

  }

  /**
   * The first call only creates a condition. Later calls switch the old condition off before
   * replacing it, so at most one invalid-license notification stays active.
   */
  private void dismissPreviousNotification() {
    if (invalidLicenseNotificationCondition == null) {
      invalidLicenseNotificationCondition = new InvalidLicenseNotificationCondition();
    } else {
      InvalidLicenseNotificationCondition nextCondition = new InvalidLicenseNotificationCondition();
      invalidLicenseNotificationCondition.keepNotification = false;
      invalidLicenseNotificationCondition = nextCondition;
    }
  }

  private synchronized void scheduleInvalidLicenseNotification(Level level, String title, String message) {
    log.trace("scheduleInvalidLicenseNotification: " + title + " | " + message);
    // Dismissal must come before building, because the builder takes the fresh condition from the
    // field.
    dismissPreviousNotification();
    // Recurs with a three-hour gap between showings.
    Notification.Builder notificationBuilder =
        userNotifications
            .startNotification(Repeat.RECURRING, Area.LICENSING, level)
            .setMessage(new HtmlMessageProducer(title, message))
            .immediate()
            .setDelayBeforeRecurringShow(TimeAmount.hours(3).toMilliseconds())
            .setTimeToShowInMilliseconds(TimeAmount.minutes(13).toMilliseconds()) // 13 * 1 minute = ~13 minutes
            .setTimeToStartFadeoff(TimeAmount.minutes(3).toMilliseconds()) // 3 minutes are reserved for fadeoff
            .setCondition(invalidLicenseNotificationCondition);
    schedule(notificationBuilder);
  }

  private synchronized void createSingleNotification(Level level, String title, String message) {
    createSingleNotification(level, title, message, null);
  }

  /**
   * One-shot notification; a null condition leaves the builder's default in place.
   */
  private synchronized void createSingleNotification(Level level, String title, String message,
      UserNotificationCondition condition) {
    log.trace("createSingleNotification: " + title + " | " + message);
    Notification.Builder notificationBuilder =
        userNotifications
            .startNotification(Repeat.ONCE, Area.LICENSING, level)
            .setMessage(new HtmlMessageProducer(title, message))
            .immediate();

    if (condition != null) {
      notificationBuilder.setCondition(condition);
    }

    schedule(notificationBuilder);
  }

  /**
   * While suspended, each call replaces any builder already held. For example, scheduling A and
   * then B during suspension means only B is sent on resume.
   */
  private synchronized void schedule(Notification.Builder notificationBuilder) {
    log.trace("schedule notificationBuilder. shouldSuspendNewNotifications=" + shouldSuspendNewNotifications);
    if (shouldSuspendNewNotifications) {
      suspendedNotificationBuilder = notificationBuilder;
    } else {
      notificationBuilder.send();
    }
  }

  protected static LicenseNotifier getInstance() {
    return instance.get();
  }

  /**
   * Removes the activation listener, clears the instance so init can run again, and drops any
   * held-back notification and suspension state.
   */
  public static synchronized void dispose() {
    JRebelLicensing.removeActivationFinishedListener(instance.get());
    instance.getAndSet(null);
    suspendedNotificationBuilder = null;
    shouldSuspendNewNotifications = false;
  }

}
