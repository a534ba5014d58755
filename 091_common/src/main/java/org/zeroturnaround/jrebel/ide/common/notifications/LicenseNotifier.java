/*
 * Turns licensing status changes into user notifications. init builds a single listener, guarded
 * by an atomic reference, then initialises Watcher with the licensing getter and registers the
 * listener with it. Each status change is tested in order against expired trial, expired
 * non-trial, activation status, server connection failure and missing license. The result is
 * either a recurring notification tied to a condition object or a notification sent once.
 * Scheduling a recurring notification switches off the previous condition, so only the latest one
 * keeps showing, and all of them stop once the licensing status is valid.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class LicenseNotifier implements Watcher.Listener {
  /**
   * Holds the one registered notifier and stays null until init succeeds.
   */
  private static final AtomicReference<LicenseNotifier> instance = new AtomicReference<LicenseNotifier>();
  private final LicensingGetter licensingGetter;
  private final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  public static void init(IDEContextType iDEContextType, final LicensingGetter licensingGetter) {
    // The null check avoids building an instance on later calls. When two threads pass it
    // together, compareAndSet decides the race: only the winner initialises Watcher and is
    // registered, and the other instance is dropped.
    if (instance.get() == null) {
      LicenseNotifier newInstance = new LicenseNotifier(iDEContextType, licensingGetter);
      if (instance.compareAndSet(null, newInstance)) {
        Watcher.init(licensingGetter);
        Watcher.listenForLicenseChange(newInstance);
      }
    }
  }

  private final IDEContextType iDEContextType;
  /**
   * Condition for the current recurring notification, replaced only inside the synchronized
   * scheduleInvalidLicenseNotification.
   */
  private InvalidLicenseNotificationCondition invalidLicenseNotificationCondition;

  private LicenseNotifier(IDEContextType iDEContextType, LicensingGetter licensingGetter) {
    this.licensingGetter = licensingGetter;
    this.iDEContextType = iDEContextType;
  }

  @Override
  public void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("LicenseNotifier.licenseStatusChanged");

    LicenseUtils.traceLog(newStatus);

    // The first matching check wins, so an expired trial never reaches the activation-status
    // branch. A status that matches none of the checks produces no notification.
    if (LicenseUtils.isExpiredTrial(newStatus)) {
      scheduleInvalidLicenseNotification(
          Level.WARNING,
          "JRebel Trial has ended",
          "Oh man, your redeploys have returned. <br>" + " <a href=\"" + WebLink.getJrebelExtendTrialLink(newStatus)
              + "\">" + "Contact us" + "</a>" + " or <a href=\"" + "openLicenseActivationEnterLicense"
              + "\">enter a license.</a>");
    } else if (LicenseUtils.isExpiredNonTrial(newStatus)) {
      scheduleInvalidLicenseNotification(
          Level.WARNING,
          "JRebel license has expired",
          "<a href=\"http://vendor.example/software/jrebel/buy/\">Renew</a>" + " or <a href=\"" + "openLicenseActivationEnterLicense" + "\">enter license.</a>");
    } else {
      if (newStatus.hasActivationStatus()) {
        ActivationStatus as = newStatus.getActivationStatus();
        String message = as.getMessage();
        // Only a timeout adds the dialog link. A timeout or a failed confirmation email raises the
        // level to ERROR; any other activation status is INFO.
        if (as.isTimeout()) {
          message += " <br><a href=\"" + "openLicenseActivationEnterLicense" + "\">Open activation dialog.</a>";
        }
        Level level = as.isTimeout() || as.isConfirmationEmailFailed() ? Level.ERROR : Level.INFO;
        scheduleInvalidLicenseNotification(level, "JRebel", message);
      } else {
        if (LicenseUtils.isLicenseServerConnectionFailure(newStatus)) {
          // Connection failures are sent once without a condition, so the current recurring
          // condition stays in place.
          createSingleNotification(
              Level.ERROR,
              "Can't connect to JRebel License Server",
              "Tip: You can" + " <a href=\"" + WebLink.getOfflineLicenseServerLink(iDEContextType)
                  + "\">acquire an offline license.</a>");
        } else {
          if (LicenseUtils.isMissing(newStatus)) {
            scheduleInvalidLicenseNotification(
                Level.INFO,
                "Get started with JRebel",
                "<a href=\"openLicenseActivation\">Activate your JRebel Trial.</a>");
          }
        }
      }
    }

  }

  private class InvalidLicenseNotificationCondition implements UserNotificationCondition {
    private static final long serialVersionUID = 3803160389862771513L;
    /**
     * Volatile so that the false written when a newer notification is scheduled is seen by
     * whichever thread evaluates the condition.
     */
    volatile boolean keepNotification = true;

    @Override
    public boolean isNotificationValid(UserNotifications source, Notification notification) {
      // A notification stays only while its condition is still the current one and the licensing
      // status is invalid. For example, once a valid license arrives, every pending recurring
      // notification is dropped.
      return keepNotification && !licensing().getLicensingStatus().isValid();
    }
  }

  private synchronized void scheduleInvalidLicenseNotification(Level level, String title, String message) {
    if (invalidLicenseNotificationCondition == null) {
      invalidLicenseNotificationCondition = new InvalidLicenseNotificationCondition();
    } else {
      // The old condition is switched off so its notification stops showing, and the new one is
      // attached to the notification built below. On the first call there is nothing to switch
      // off.
      InvalidLicenseNotificationCondition nextCondition = new InvalidLicenseNotificationCondition();
      invalidLicenseNotificationCondition.keepNotification = false;
      invalidLicenseNotificationCondition = nextCondition;
    }

    // Passes a 3-hour delay before showing, 13 minutes of showing and a fade-off starting at 3
    // minutes, each converted to milliseconds. The title goes into the HTML title element and the
    // message into the body.
    UserNotifications.getInstance()
        .startNotification(Repeat.RECURRING, Area.LICENSING, level)
        .setMessage(
            new HtmlMessageProducer(
                "<html><head><title>" + title + "</title></head>" + "<body>" + message + "</body></html>"))
        .immediate()
        .setDelayBeforeShow(TimeAmount.hours(3).toMilliseconds())
        .setTimeToShowInMilliseconds(TimeAmount.minutes(13).toMilliseconds())
        .setTimeToStartFadeoff(TimeAmount.minutes(3).toMilliseconds())
        .setCondition(invalidLicenseNotificationCondition)
        .send();
  }

  private synchronized void createSingleNotification(Level level, String title, String message) {
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.LICENSING, level)
        .setMessage(
            new HtmlMessageProducer(
                "<html><head><title>" + title + "</title></head>" + "<body>" + message + "</body></html>"))
        .immediate()
        .send();
  }

  private JRebelLicensing licensing() {
    // Asked of the getter on every call rather than cached in a field.
    return licensingGetter.getLicensing2();
  }

}
