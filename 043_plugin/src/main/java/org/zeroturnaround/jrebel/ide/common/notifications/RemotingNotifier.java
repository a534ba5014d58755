package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Notifications of remote server support.
 */
public final class RemotingNotifier {

  static final String PREF_SECURITY_UPGRADE_SHOWN = "ide.remoting.security-upgrade-notification-shown";

  private RemotingNotifier() {
  }

  /** The server answered in a way that only an older JRebel agent does. */
  public static void showRemoteServerOutOfDateError(String url) {
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.REMOTING, Level.ERROR)
        .setMessage(new HtmlMessageProducer("JRebel remote server is out of date",
            "The JRebel agent on " + url + " is older than this plugin. Update the agent on the server to synchronize with it."))
        .immediate()
        .send();
  }

  /**
   * Tells once, and only to users of remote server support, that the communication with remote
   * servers is now secured, so their servers need an up-to-date agent.
   *
   * @param usesRemoting whether the project has modules set up for a remote server
   */
  public static void showRemoteSecurityUpgradedNotification(boolean usesRemoting) {
    if (!usesRemoting) {
      return;
    }
    final PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    if (prefs.getBooleanPref(PREF_SECURITY_UPGRADE_SHOWN, false).getValue()) {
      return;
    }
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.REMOTING, Level.INFO)
        .setMessage(new HtmlMessageProducer("JRebel remote server security upgraded",
            "Communication with remote servers is now secured. Update the JRebel agent on your remote servers to keep synchronizing."))
        .addStateListener(new UserNotificationEventListener() {
          @Override
          public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
            if (event == NotificationEvent.SHOWN) {
              prefs.getBooleanPref(PREF_SECURITY_UPGRADE_SHOWN, false).setValue(true);
            }
          }
        })
        .send();
  }
}
