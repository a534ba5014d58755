package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Tells the user once that support tickets can be sent from the IDE. It is not shown again after
 * it was shown, after the user clicked one of its links (see {@link CommonCommandHandler}), or
 * after the user opened the support dialog on their own.
 */
public final class SupportDialogOnboardingNotifier {

  /** Set by {@link CommonCommandHandler} when a link of the notification is clicked. */
  static final String PREF_NOTIFICATION_CLICKED = "ide-support.onboarding-notification-clicked";
  static final String PREF_NOTIFICATION_SHOWN = "ide-support.onboarding-notification-shown";
  static final String PREF_DIALOG_OPENED = "ide-support.dialog-opened";

  private SupportDialogOnboardingNotifier() {
  }

  public static void show() {
    final PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    if (prefs.getBooleanPref(PREF_NOTIFICATION_CLICKED, false).getValue()
        || prefs.getBooleanPref(PREF_NOTIFICATION_SHOWN, false).getValue()
        || prefs.getBooleanPref(PREF_DIALOG_OPENED, false).getValue()) {
      return;
    }
    String body = "Having trouble with JRebel? " + HtmlUtils.link(Command.OPEN_SUPPORT_DIALOG, "Submit a support ticket")
        + " right from the IDE." + HtmlUtils.whiteSpace(4)
        + HtmlUtils.link(Command.DISMISS_SUPPORT_DIALOG_ONBOARDING, "Don't show again");
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(new HtmlMessageProducer("JRebel support", body))
        .addStateListener(new UserNotificationEventListener() {
          @Override
          public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
            if (event == NotificationEvent.SHOWN) {
              prefs.getBooleanPref(PREF_NOTIFICATION_SHOWN, false).setValue(true);
            }
          }
        })
        .send();
  }

  public static void recordSupportDialogOpened() {
    PreferencesWrapper.getInstance().getBooleanPref(PREF_DIALOG_OPENED, false).setValue(true);
  }
}
