package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Shows the notifications that {@link UserNotifications} hands out, in the way of the IDE.
 */
public interface UserNotificationRenderer {

  void renderNotification(UserNotifications source, Notification notification);
}
