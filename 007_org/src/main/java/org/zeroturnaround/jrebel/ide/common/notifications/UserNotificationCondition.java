package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Asked right before a notification is shown; a notification whose condition fails is dropped.
 */
public interface UserNotificationCondition {

  boolean isNotificationValid(UserNotifications source, Notification notification);
}
