package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Told when a notification is queued, shown or removed.
 */
public interface UserNotificationEventListener {

  void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification);
}
