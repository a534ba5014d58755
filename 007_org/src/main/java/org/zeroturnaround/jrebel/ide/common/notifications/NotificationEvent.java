package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * What happened to a notification, as told to its {@link UserNotificationEventListener}s.
 */
public enum NotificationEvent {
  PLACED_TO_QUEUE,
  SHOWN,
  REMOVED
}
