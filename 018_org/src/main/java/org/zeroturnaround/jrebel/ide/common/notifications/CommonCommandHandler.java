/*
 * Handles notification link commands common to all IDEs and reports whether the link was fully
 * consumed; false tells the caller to act on the link itself.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class CommonCommandHandler {
  /**
   * Each check calls equals on the constant, so an unknown link falls through every branch to
   * false.
   */
  public static boolean handle(@NotNull String link) {
    if (Command.CLOSE_NOTIFICATION.equals(link)) {
      return true;
    }

    if (Command.DISMISS_SUPPORT_DIALOG_ONBOARDING.equals(link)) {
      PreferencesWrapper.getInstance().getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      return true;
    }
    // Opening the support dialog counts as clicking the onboarding notification and sets the same
    // pref that dismissing it does.
    if (Command.OPEN_SUPPORT_DIALOG.equals(link)) {
      PreferencesWrapper.getInstance().getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      // not consumed here, left for the caller to handle
      return false;
    }

    // The upgrade notification is marked clicked before the upgrade page opens in the external
    // browser.
    if (Command.OPEN_JR7_UPGRADE_LINK.equals(link)) {
      UpgradeToJRebel7Notifier.setNotificationClicked();
      JRebelClientAdapter.getInstance().openUrlInExternalBrowser("https://vendor.example/software/agent-upgrade/");
      return true;
    }
    if (Command.DISMISS_JR7_UPGRADE_NOTIFICATION.equals(link)) {
      UpgradeToJRebel7Notifier.setNotificationClicked();
      return true;
    }

    return false;
  }
}
