/*
 * Dispatches a clicked notification link to its action and reports whether it was handled. handle
 * first checks fixed Command values, which may set a preference flag, open a web page or request
 * an offline license seat. It then checks links that NotificationPermissions treats as block
 * commands, and finally any listener registered for that link with UserNotifications. True means
 * one of these acted on the link; false means none did, except for the support-dialog command,
 * which records its flag yet still returns false.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class CommonCommandHandler {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonCommandHandler.class);

  /**
   * Whether clicking the link closes its notification. Every command does, whether or not it is
   * handled here, so a notification never stays open after its link was used.
   */
  public static boolean shouldDismissNotification(@NotNull String link) {
    return true;
  }

  /**
   * The fixed commands are tested before block commands and custom listeners, so a link equal to a
   * Command value never reaches those later checks.
   */
  public static boolean handle(@NotNull final String link) {

    if (Command.CLOSE_NOTIFICATION.equals(link)) {
      return true;
    } else if (Command.DISMISS_SUPPORT_DIALOG_ONBOARDING.equals(link)) {
      PreferencesWrapper prefs = PreferencesWrapper.getInstance();
      // Both onboarding commands set this same flag, so using either link marks the onboarding
      // notification as clicked.
      prefs.getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      return true;
    } else if (Command.OPEN_SUPPORT_DIALOG.equals(link)) {
      PreferencesWrapper prefs = PreferencesWrapper.getInstance();
      prefs.getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      // The flag is recorded, but false is returned, so callers see this link as not handled here.
      return false;
    } else if (Command.OPEN_JR7_UPGRADE_LINK.equals(link)) {
      UpgradeToJRebel7Notifier.setNotificationClicked();
      BrowserUtil.silentOpenLink("https://vendor.example/software/jrebel/jrebel7-agent-upgrade/");
      return true;
    } else if (Command.DISMISS_JR7_UPGRADE_NOTIFICATION.equals(link)) {
      UpgradeToJRebel7Notifier.setNotificationClicked();
      return true;
    } else if (Command.PROLONG_OFFLINE_SEAT.equals(link)) {
      try {
        // The lease duration comes from the default configuration and is cast to Integer before
        // the offline request.
        JRebelLicensingCLI.getInstance().goOffline((Integer) JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault());
      } catch (Exception e) {
        log.warn("Failed to acquire offline seat from License Server.", e);
        UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.ERROR)
          .setMessage(new HtmlMessageProducer("JRebel offline license failed", "Failed to acquire offline seat from License Server. Check the log for details."))
          .send();
      }
      return true;
    }

    // check if we need to permanently block this notification and act accordingly
    if (NotificationPermissions.isBlockCommand(link)) {
      NotificationPermissions.blockNotificationByCommand(link);
      return true;
    }

    // if we aren't handling anything here, check if a custom link click listener is registered

    return handleCustomLinkClickListener(link);
  }

  /**
   * Calls the listener registered for the link before returning, and returns true only when one is
   * registered.
   */
  private static boolean handleCustomLinkClickListener(String link) {
    NotificationLinkListener linkListener = UserNotifications.getInstance().getLinkClickListener(link);

    if (linkListener != null) {
      linkListener.onClick();
    }

    return linkListener != null;
  }
}
