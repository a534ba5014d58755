package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Tells the user that the IDE was switched to the JRebel 7 agent. Shown only after CommonStartup
 * made that switch, and not again after the user clicked one of its links (see
 * {@link CommonCommandHandler}).
 */
public final class UpgradeToJRebel7Notifier {

  static final String PREF_NOTIFICATION_CLICKED = "jr7-upgrade.notification-clicked";

  private static volatile boolean validUpgrader;

  private UpgradeToJRebel7Notifier() {
  }

  public static void setValidUpgrader(boolean upgraded) {
    validUpgrader = upgraded;
  }

  public static void setNotificationClicked() {
    PreferencesWrapper.getInstance().getBooleanPref(PREF_NOTIFICATION_CLICKED, false).setValue(true);
  }

  public static void show() {
    if (!validUpgrader || PreferencesWrapper.getInstance().getBooleanPref(PREF_NOTIFICATION_CLICKED, false).getValue()) {
      return;
    }
    String body = "The IDE now starts your applications with the JRebel 7 agent. "
        + HtmlUtils.link(Command.OPEN_JR7_UPGRADE_LINK, "Learn more") + HtmlUtils.whiteSpace(4)
        + HtmlUtils.link(Command.DISMISS_JR7_UPGRADE_NOTIFICATION, "Don't show again");
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(new HtmlMessageProducer("JRebel 7 agent", body))
        .send();
  }
}
