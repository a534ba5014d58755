package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Tells the user, once per licence change, that the offline seat taken from the license server
 * ends within a day, with a link that prolongs it ({@link Command#PROLONG_OFFLINE_SEAT}).
 */
public class OfflineLeaseNotification {

  private static final long NOTIFY_BEFORE_MILLIS = TimeUnit.DAYS.toMillis(1);

  public static void init() {
    Watcher.listenForLicenseChange(OfflineLeaseNotification::show);
  }

  static void show(LicensingStatus status) {
    if (status == null || !status.isValid() || !status.license.isOfflineLease() || status.license.getValidUntil() == null) {
      return;
    }
    long left = status.license.getValidUntil().getTimeInMillis() - System.currentTimeMillis();
    if (left > NOTIFY_BEFORE_MILLIS) {
      return;
    }
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
        .setMessage(new HtmlMessageProducer("JRebel offline seat ends soon",
            "Your offline seat ends in " + Math.max(0, TimeUnit.MILLISECONDS.toHours(left)) + " hours. <a href=\"" + Command.PROLONG_OFFLINE_SEAT + "\">Prolong it</a>"))
        .send();
  }
}
